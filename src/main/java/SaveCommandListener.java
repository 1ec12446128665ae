final class SaveCommandListener implements CommandListener2 {
}
