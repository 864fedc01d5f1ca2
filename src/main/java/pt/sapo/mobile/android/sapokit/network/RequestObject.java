package pt.sapo.mobile.android.sapokit.network;

import android.content.Context;

/**
 * A web service request run by {@link NetworkOperations}: where to send it, how to read its answer, and the
 * result set it is tagged with.
 */
public abstract class RequestObject {

	private Integer resultSet;

	public void setResultSet(Integer resultSet) {
		this.resultSet = resultSet;
	}

	public Integer getResultSet() {
		return resultSet;
	}

	/**
	 * @return The URL the request is sent to, as a GET.
	 */
	public abstract String getUrl(Context context);

	/**
	 * @param response
	 *            The body of a 200 answer.
	 * @return The object handed to the listener as the successful result.
	 */
	public abstract Object parseResponse(String response) throws Exception;
}
