package app.articles;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import app.resources.AppContext;

/**
 * The chat's files in the app-private files directory: attachments sent or downloaded (stored
 * under a name that carries the message's id) and voice recordings (media).
 */
public class FileStorage {
    public static final FileStorage INSTANCE = new FileStorage();

    /**
     * Where voice notes are recorded before they are sent.
     */
    public final Folder media = new Folder("media");
    private final Folder attachments = new Folder("attachments");

    /**
     * One subdirectory of the app's files directory, made when first asked for.
     */
    public static class Folder {
        private final String name;

        Folder(String name) {
            this.name = name;
        }

        public File getDirectory() {
            File directory = new File(AppContext.getInstance().getContext().getFilesDir(), name);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                ChatUtils.log("Could not create " + directory);
            }
            return directory;
        }
    }

    public File getFile(String fileName) {
        return new File(attachments.getDirectory(), fileName);
    }

    /**
     * The stored name of an attachment: the message's id before the file name, so two attachments
     * with the same name do not share one file. E.g. ("a.pdf", "1700") gives "1700_a.pdf".
     */
    public String getFileName(String name, String messageId) {
        return messageId + "_" + name;
    }

    /**
     * The same stored name for a message whose id is its send time.
     */
    public String buildFileName(String name, long time) {
        return getFileName(name, String.valueOf(time));
    }

    /**
     * The name the picked or captured content shows to the user, or the last part of its path.
     */
    public String getFileName(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = AppContext.getInstance().getContext().getContentResolver()
                    .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Copies the stream into the stored file of that name. The caller closes the stream.
     */
    public File saveStream(InputStream in, String fileName) throws IOException {
        File file = getFile(fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * As saveStream, giving the stored file's path.
     */
    public String writeStream(InputStream in, String fileName) throws IOException {
        return saveStream(in, fileName).getAbsolutePath();
    }

    /**
     * Moves the file to the stored file of the new name (copying it when it is on another
     * volume).
     */
    public File renameFile(File file, String newName) throws IOException {
        File target = getFile(newName);
        if (!file.renameTo(target)) {
            try (InputStream in = new FileInputStream(file)) {
                saveStream(in, newName);
            }
            file.delete();
        }
        return target;
    }

    /**
     * A copy of the image in storage under the given name, ready to be sent (and renamed there)
     * while the original stays where it was.
     */
    public File prepareImage(File image, String fileName) throws IOException {
        File target = getFile(fileName);
        if (!target.getAbsolutePath().equals(image.getAbsolutePath())) {
            try (InputStream in = new FileInputStream(image)) {
                saveStream(in, fileName);
            }
        }
        return target;
    }

    /**
     * An image attachment's size as the message meta carries it.
     */
    public Hashtable<String, String> getDimensions(int width, int height) {
        Hashtable<String, String> dimensions = new Hashtable<>();
        dimensions.put("width", String.valueOf(width));
        dimensions.put("height", String.valueOf(height));
        return dimensions;
    }
}
