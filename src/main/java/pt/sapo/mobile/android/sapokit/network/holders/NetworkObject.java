package pt.sapo.mobile.android.sapokit.network.holders;

/**
 * The outcome of a request: on success, result is true and successResultObject holds the parsed answer; on
 * failure, resultFailReason tells why. The request's result set comes back either way.
 */
public class NetworkObject {

	public boolean result;
	public Object successResultObject;
	public String resultFailReason;

	private Integer resultSet;

	public NetworkObject(Integer resultSet) {
		this.resultSet = resultSet;
	}

	public Integer getResultSet() {
		return resultSet;
	}
}
