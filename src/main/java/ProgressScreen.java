public final class ProgressScreen extends ListScreen2 {
}
