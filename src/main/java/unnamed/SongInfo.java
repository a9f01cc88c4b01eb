package unnamed;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;

/** The title and album from the file's tags; the title falls back to the file's name. */
public class SongInfo {

	public String title;
	public String album;

	public SongInfo(Context context, String path) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(path);
			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		} catch (Exception e) {
			// A file without readable tags is named by its file name.
		}
		if (AppUtils.isEmpty(title)) {
			String name = new File(path).getName();
			title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		}
	}
}
