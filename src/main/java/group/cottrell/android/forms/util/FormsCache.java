/*
 * Stores Java-serialized objects in a disk LRU cache under string keys, with one value per entry.
 * put writes through an editor and then commits, or aborts if the write fails. get reads a
 * snapshot back. Any IOException is printed and swallowed, and get returns null on a miss or any
 * failure.
 */
package group.cottrell.android.forms.util;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FormsCache {

  DiskLruCache mDiskLruCache;

  public FormsCache(File cacheDirectory) throws IOException {
    // App version 1 and one value per entry, so every edit and snapshot uses index 0. The last
    // argument is the size cap in bytes.
    mDiskLruCache = DiskLruCache.open(cacheDirectory, 1, 1, 60L);
  }

  private void put(String key, Object object) {
    try {

      DiskLruCache.Editor editor = mDiskLruCache.edit(key);

      // edit returns null while another edit on the same key is open, and then the write is
      // silently skipped.
      if (editor != null) {
        boolean committed = false;
        OutputStream stream = editor.newOutputStream(0);
        try {
          ObjectOutputStream out = new ObjectOutputStream(stream);
          out.writeObject(object);

          out.close();
          editor.commit();
          committed = true;
        } finally {
          stream.close();
          // Abort runs only when serialization or commit threw, which discards the partial entry.
          if (!committed) {
            editor.abort();
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private Object get(String key) {
    Object o = null;
    try {
      DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);

      if (snapshot != null) {
        try {
          ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
          o = in.readObject();
        } finally {
          snapshot.close();
        }
      }

    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    return o;
  }
}
