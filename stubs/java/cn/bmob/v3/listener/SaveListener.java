// Stand-in for the Bmob cloud database client (cn.bmob.v3.listener.SaveListener): no registry serves it.
// Answers BmobObject.save(): done(objectId, null) on success, done(null, exception) on failure.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class SaveListener<T> {
    public abstract void done(T result, BmobException e);
}
