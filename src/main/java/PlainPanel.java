// 不增加任何行为的 BaseStream 子类
public final class PlainPanel extends BaseStream {
    /**
     * Only delegates to BaseStream.reset.
     */
    public final void reset() {
        super.reset();
    }
}
