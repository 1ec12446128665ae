public final class WindowManager extends MultiPanel implements CommandListener2 {
}
