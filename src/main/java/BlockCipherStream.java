/*
 * Splits a byte stream into 16-byte blocks for the inherited process method. update joins any held
 * bytes with the new input, processes every whole block except a held-back tail of 1 to 16 bytes,
 * and returns the processed bytes. doFinal hands that tail to the inherited two-argument update
 * with the stored mode and marks the stream finished, so the next update call starts with a reset.
 */
import java.io.IOException;

// 分组处理流，基于 BaseStream 扩展
// 按 16 字节分块处理数据，自动缓存不足一个块的数据，最终通过 doFinal 处理剩余字节
public final class BlockCipherStream extends BaseStream {
    private short mode;
    private long totalLength;
    private byte[] pending;
    private boolean finished;

    // 构造方法，mode 只取 1 或 2，其他值都设为 0
    public BlockCipherStream(short cipherMode) {
        if (cipherMode == 1) {
            this.mode = 1;
        } else if (cipherMode == 2) {
            this.mode = 2;
        } else {
            this.mode = 0;
        }
        this.pending = null;
        this.totalLength = 0L;
        this.finished = false;
    }

    // 重置流状态，调用父类 reset() 但不清除模式，可复用于下一次处理
    public final void reset() {
        super.reset();
        this.pending = null;
        this.totalLength = 0L;
        this.finished = false;
    }

    //更新流内容，返回处理后的数据块
    public final byte[] update(byte[] input, int offset, int length) throws IOException {
        // Null or empty input returns an empty array and leaves the held bytes and the finished
        // flag untouched.
        if (input == null || length == 0) {
            return new byte[0];
        }
        // 流已结束，先 reset() 再处理新数据
        if (this.finished) {
            reset();
        }
        
        // 累计处理的总字节数，用于跟踪已处理的数据量
        this.totalLength += length;
        // 计算需要处理的总数据大小
        int dataSize = length;
        // 如果有遗留数据，则需要将遗留数据和新输入数据结合
        if (this.pending != null && this.pending.length > 0) {
            dataSize += this.pending.length;
        }
        // 数据不足一个块（16字节），全部暂存到 pending 中
        if (dataSize <= 16) {
            // 不足一个块的数据暂存到 pending 中，等待更多数据
            byte[] combined = new byte[dataSize];
            if (this.pending != null && this.pending.length > 0) {
                System.arraycopy(this.pending, 0, combined, 0, this.pending.length);
                System.arraycopy(input, offset, combined, this.pending.length, length);
            } else {
                System.arraycopy(input, offset, combined, 0, length);
            }
            this.pending = combined;
            return new byte[0];
        }
        // 计算尾部保留数据大小
        // 如果余数为0，说明数据正好填满整数个块，保留最后一个完整的16字节块
        int tailSize = dataSize % 16;
        if (tailSize == 0) {
            tailSize = 16;
        }
        int processSize = dataSize - tailSize;
        // 创建临时数组，分别存储待处理数据和尾部保留数据
        byte[] processData = new byte[processSize];
        byte[] tailData = new byte[tailSize];
        // 复制pending中可处理的数据到processData
        if (this.pending != null && this.pending.length > 0) {
            System.arraycopy(this.pending, 0, processData, 0, this.pending.length);
            System.arraycopy(input, offset, processData, this.pending.length, processSize - this.pending.length);
            // 如果有尾部保留数据，从input中复制到tailData
            if (tailSize > 0) {
                System.arraycopy(input, offset + processSize - this.pending.length, tailData, 0, tailSize);
            }
        } else {
            // 没有pending数据，直接从input中复制可处理数据到processData
            System.arraycopy(input, offset, processData, 0, processSize);
            // 如果有尾部数据，直接从input中复制到tailData
            if (tailSize > 0) {
                System.arraycopy(input, offset + processSize, tailData, 0, tailSize);
            }
        }
        this.pending = tailData;
        // The array passed to process is the one returned, so the caller receives whatever process
        // leaves in it.
        process(processData, this.mode);
        return processData;
    }

    //结束处理流程，对遗留数据执行最终处理
    //返回最终处理后的数据块
    public final byte[] doFinal() {
        // With nothing held, or after finishing, an empty array is returned, so a second doFinal
        // without an update in between yields nothing.
        if (this.finished || this.pending == null || this.pending.length == 0) {
            return new byte[0];
        }
        byte[] result = update(this.pending, this.mode);
        this.finished = true;
        this.pending = null;
        this.totalLength = 0L;
        return result;
    }
}
