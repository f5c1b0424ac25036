// Stand-in for com.tencent.mmkv.MMKV (MMKV's native library cannot load on a JVM): a key-value store
// per ID, kept in memory and written through to one file per ID under <files dir>/mmkv (or the root
// path given). Only the members the app calls. Crypt keys are accepted and not applied.
package com.tencent.mmkv;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static final Map<String, MMKV> open = new HashMap<>();
    private static String rootDir;
    private static MMKVHandler handler;

    private final File file;
    private final HashMap<String, Object> values;

    @SuppressWarnings("unchecked")
    private MMKV(File file) {
        this.file = file;
        HashMap<String, Object> read = new HashMap<>();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                read = (HashMap<String, Object>) in.readObject();
            } catch (Exception e) {
                if (handler != null) handler.onMMKVCRCCheckFail(file.getName());
            }
        }
        this.values = read;
    }

    public static String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
        return rootDir;
    }

    public static synchronized String getRootDir() {
        if (rootDir == null) initialize(android.app.ActivityThread.currentApplication());
        return rootDir;
    }

    public static void registerHandler(MMKVHandler h) { handler = h; }

    public static MMKV defaultMMKV() { return mmkvWithID("mmkv.default", SINGLE_PROCESS_MODE); }

    public static MMKV mmkvWithID(String id, int mode) { return mmkvWithID(id, mode, null, null); }

    public static MMKV mmkvWithID(String id, int mode, String cryptKey) { return mmkvWithID(id, mode, cryptKey, null); }

    public static synchronized MMKV mmkvWithID(String id, int mode, String cryptKey, String root) {
        File f = new File(root != null ? root : getRootDir(), id);
        return open.computeIfAbsent(f.getAbsolutePath(), k -> new MMKV(f));
    }

    public static synchronized boolean removeStorage(String id) {
        File f = new File(getRootDir(), id);
        MMKV m = open.remove(f.getAbsolutePath());
        if (m != null) synchronized (m) { m.values.clear(); }
        new File(f.getPath() + ".crc").delete();
        return !f.exists() || f.delete();
    }

    private synchronized boolean put(String key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(values);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized <T> T get(String key, Class<T> type, T def) {
        Object v = values.get(key);
        return type.isInstance(v) ? type.cast(v) : def;
    }

    public boolean encode(String key, String value) { return put(key, value); }
    public boolean encode(String key, boolean value) { return put(key, value); }
    public boolean encode(String key, int value) { return put(key, value); }
    public boolean encode(String key, long value) { return put(key, value); }
    public boolean encode(String key, float value) { return put(key, value); }
    public boolean encode(String key, double value) { return put(key, value); }
    public boolean encode(String key, Set<String> value) { return put(key, value == null ? null : new HashSet<>(value)); }

    public String decodeString(String key) { return get(key, String.class, null); }
    public String decodeString(String key, String def) { return get(key, String.class, def); }
    public boolean decodeBool(String key) { return get(key, Boolean.class, false); }
    public boolean decodeBool(String key, boolean def) { return get(key, Boolean.class, def); }
    public int decodeInt(String key) { return get(key, Integer.class, 0); }
    public int decodeInt(String key, int def) { return get(key, Integer.class, def); }
    public long decodeLong(String key) { return get(key, Long.class, 0L); }
    public long decodeLong(String key, long def) { return get(key, Long.class, def); }
    public float decodeFloat(String key, float def) { return get(key, Float.class, def); }
    public double decodeDouble(String key, double def) { return get(key, Double.class, def); }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key) {
        Set<String> s = get(key, Set.class, null);
        return s == null ? null : new HashSet<>(s);
    }

    public synchronized boolean containsKey(String key) { return values.containsKey(key); }

    public synchronized String[] allKeys() { return values.keySet().toArray(new String[0]); }

    public void removeValueForKey(String key) { put(key, null); }

    public MMKV remove(String key) { put(key, null); return this; }

    public synchronized void clearAll() {
        values.clear();
        put("", null);
    }

    public boolean reKey(String cryptKey) { return true; }

    public void close() { synchronized (MMKV.class) { open.values().remove(this); } }
}
