package pt.tmn.android.mprosurf.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.database.model.news.News;

/**
 * The news list: a row per news item with its image, title and date. The list is held by
 * reference, so notifyDataSetChanged shows its current contents.
 */
public class NewsAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<News> newsList;
	/**
	 * Own instances: DateUtils.formaterSQLLITE is shared with the download threads and a
	 * SimpleDateFormat is not thread-safe.
	 */
	private final SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	public NewsAdapter(Context context, List<News> newsList) {
		this.inflater = LayoutInflater.from(context);
		this.newsList = newsList;
	}

	@Override
	public int getCount() {
		return newsList == null ? 0 : newsList.size();
	}

	@Override
	public News getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_news, parent, false);
		}
		News news = getItem(position);

		((TextView) convertView.findViewById(R.id.rowTitleTextView)).setText(news.title);
		((TextView) convertView.findViewById(R.id.rowDateTextView)).setText(formatDate(news.pubDate));
		ImageLoader.getInstance().displayImage(news.imageUrl, (ImageView) convertView.findViewById(R.id.rowImageView));
		return convertView;
	}

	/**
	 * The stored date (the SQLite form of DateUtils.formaterSQLLITE) as day/month/year
	 * hour:minute; a date in another form is shown as it is.
	 */
	private String formatDate(String pubDate) {
		if (pubDate == null) {
			return "";
		}
		try {
			return dateFormat.format(storedFormat.parse(pubDate));
		} catch (ParseException e) {
			return pubDate;
		}
	}
}
