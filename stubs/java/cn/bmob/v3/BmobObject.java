// Stand-in for the Bmob cloud database client (cn.bmob.v3.BmobObject): no registry serves it.
// save() appends the object's fields as one JSON line to the file named by the System property
// "bmob.store" (default: <java.io.tmpdir>/bmob-store.jsonl), on the caller's thread.
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BmobObject {
    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void save(SaveListener<String> listener) {
        String id = UUID.randomUUID().toString().substring(0, 8);
        JsonObject json = new Gson().toJsonTree(this).getAsJsonObject();
        json.addProperty("objectId", id);
        File file = new File(System.getProperty("java.io.tmpdir"), "bmob-store.jsonl");
        try (Writer out = new FileWriter(System.getProperty("bmob.store", file.getPath()), StandardCharsets.UTF_8, true)) {
            out.write(json + "\n");
        } catch (IOException e) {
            listener.done(null, new BmobException(9015, "save failed: " + e.getMessage()));
            return;
        }
        objectId = id;
        listener.done(id, null);
    }
}
