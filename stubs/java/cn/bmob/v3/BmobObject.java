// Stand-in for the Bmob cloud database client (cn.bmob.v3.BmobObject): no registry serves it.
// save() really stores the object: its fields, as one JSON line, appended to the file named by the
// System property "bmob.store" (default: <java.io.tmpdir>/bmob-store.jsonl). It runs on the caller's thread.
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class BmobObject {
    /** Bmob's error code for an operation that failed on the client side. */
    public static final int ERROR_SAVE_FAILED = 9015;

    private static final Object LOCK = new Object();

    private String objectId;
    private String createdAt;

    public String getObjectId() {
        return objectId;
    }

    public static File storeFile() {
        String path = System.getProperty("bmob.store");
        if (path == null || path.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "bmob-store.jsonl");
        }
        return new File(path);
    }

    public void save(SaveListener<String> listener) {
        String oldId = objectId;
        String oldCreatedAt = createdAt;
        objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        JsonObject json = new Gson().toJsonTree(this).getAsJsonObject();
        json.addProperty("_class", getClass().getSimpleName());
        try {
            synchronized (LOCK) {
                File file = storeFile();
                File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                    out.write(json.toString());
                    out.write('\n');
                }
            }
        } catch (IOException e) {
            objectId = oldId;
            createdAt = oldCreatedAt;
            if (listener != null) {
                listener.done(null, new BmobException(ERROR_SAVE_FAILED, "save failed: " + e.getMessage()));
            }
            return;
        }
        if (listener != null) {
            listener.done(objectId, null);
        }
    }
}
