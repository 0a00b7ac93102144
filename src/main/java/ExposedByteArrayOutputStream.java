import java.io.ByteArrayOutputStream;

/**
 * 暴露字节数组输出流
 * 
 * 继承自ByteArrayOutputStream，提供直接访问内部字节数组的功能
 * 避免了toByteArray()方法的复制开销
 * 
 */
public final class ExposedByteArrayOutputStream extends java.io.ByteArrayOutputStream {
    /**
     * 构造函数
     * 
     * 创建一个指定初始容量的字节数组输出流
     * 
     * @param i 初始缓冲区大小
     */
    public ExposedByteArrayOutputStream(int i) {
        super(i);
    }

    /**
     * 构造函数
     * 
     * 创建一个默认初始容量的字节数组输出流
     */
    public ExposedByteArrayOutputStream() {}

    /**
     * 获取字节数组
     * 
     * 返回内部缓冲区的引用，避免复制
     * 
     * @return 内部字节数组
     */
    public final byte[] toByteArray() {
        // The buffer can be longer than the data written, so callers must use size() to know how
        // many bytes are valid. Later writes can change or replace this array.
        return buf;
    }

    /**
     * Grows the buffer to at least n bytes, keeping what was written.
     */
    public final void ensureCapacity(int n) {
        if (buf.length < n) {
            byte[] grown = new byte[n];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
    }
}
