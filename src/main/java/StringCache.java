// 字符串缓存 key -> value 映射，支持最多 10 个条目
public final class StringCache {
    public String[] keys;
    public String[] values;
    public int size = 0;
    public int capacity;

    public StringCache(int cap) {
        // Capacity is capped at 10, so StringCache(25) holds 10 slots.
        if (cap > 10) cap = 10;
        capacity = cap;
        keys = new String[cap];
        values = new String[cap];
    }

    // 按 key 查找 value，返回 null 表示未找到
    public final String lookup(String key) {
        if (key == null) return null;
        String lower = key.toLowerCase();
        int h = lower.hashCode();
        int len = lower.length();
        String result = null;
        // A stored key matches when its hash and length equal those of the lower-cased query;
        // characters are not compared, and when several keys match, the last one's value is
        // returned.
        if (size <= keys.length) {
            for (int i = 0; i < size; i++) {
                if (keys[i] != null &&
                        keys[i].hashCode() == h &&
                        len == keys[i].length()) {
                    result = values[i];
                }
            }
        }
        return result;
    }
}
