import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.GatewayServer;

/**
 * Sharing a page: the share screen (Options > Share), a friend's number typed or picked from the
 * phone's contacts (PIM stand-in, file pim.contacts), the message sent through the gateway
 * stand-in's sendMessage, and the text message (SMS stand-in, file sms.outbox) the program sends
 * itself when the gateway's answer tells it to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareTest {
    /**
     * The tests run in name order; z_ must be last because its share's thread stays blocked.
     */
    private static PageServer pages;
    private static GatewayServer gateway;
    private static File outbox;

    @BeforeClass
    public static void startPhone() throws Exception {
        pages = new PageServer();
        gateway = GatewayServer.start();
        System.setProperty("gateway.url", gateway.url());
        File folder = Files.createTempDirectory("share-files").toFile();
        File contacts = new File(folder, "contacts.txt");
        // Each line is "name;number". "No Number" has no number and "Dash Dot" has a dash in its
        // number; the tests below rely on both.
        Files.write(contacts.toPath(), "Ann Lee;5550101\nBob Ray;+4455502\nNo Number\nDash Dot;555-0104\n"
                .getBytes(StandardCharsets.UTF_8));
        // Both files are set before the phone starts, so it reads these contacts and writes to
        // this outbox.
        System.setProperty("pim.contacts", contacts.getPath());
        outbox = new File(folder, "outbox.txt");
        System.setProperty("sms.outbox", outbox.getPath());
        SearchShareSteps.startPhone("share");
    }

    private static List<String> sentTexts() throws Exception {
        // The outbox exists only after the first text, so an empty list stands for none sent.
        return outbox.exists() ? Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    /** Opens the share screen for the shown page through Options > Share > The current page. */
    private static SharePageScreen shareThePage(String path, String title) {
        PageDriver.open(pages.url(path), title);
        SearchShareSteps.choose("Share", "The current page");
        return (SharePageScreen) SearchShareSteps.waitForScreen(SharePageScreen.class);
    }

    /** Picks a contact: Menu > From contacts, Select on the contact list, the contact, Select. */
    private static void pickContact(String name) {
        SearchShareSteps.choose("From contacts");
        SearchShareSteps.waitForScreen(PimListSelectScreen.class);
        // SOFT_LEFT is Select on the contact list screen.
        Phone.key(Phone.SOFT_LEFT);
        ContactSelectionForm contacts = (ContactSelectionForm) SearchShareSteps.waitForScreen(ContactSelectionForm.class);
        SearchShareSteps.focus(contacts.choiceGroup, name);
        Phone.key(Phone.SOFT_LEFT);
        SearchShareSteps.waitForScreen(SharePageScreen.class);
    }

    @Test
    public void pageSharedWithAContactGoesThroughTheGateway() throws Exception {
        int before = gateway.messages().size();
        shareThePage("/page1.html", "First page");
        pickContact("Bob Ray");

        Phone.key(Phone.FIRE);

        Map<String, String> message = waitForMessage(before);
        assertEquals("+4455502", message.get("targetMDN"));
        assertEquals(pages.url("/page1.html"), message.get("url"));
        assertEquals("First page", message.get("content"));
        // A page share is type "2"; sharing the browser is type "1".
        assertEquals("2", message.get("type"));
        assertEquals(AppUtil.defaultUserAgent(), message.get("clientID"));
        assertEquals(AppUtil.getUserId(), message.get("UID"));
        // the stand-in allows 10 messages a sender
        SearchShareSteps.waitForToast("分享成功,剩余分享次数：" + (10 - gateway.messages().size()));
        assertTrue(SearchShareSteps.shown() instanceof BrowserPage);
    }

    /** Waits for the gateway to take one more message than before and returns it. */
    private static Map<String, String> waitForMessage(final int before) {
        assertTrue("no message", Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return gateway.messages().size() > before;
            }
        }));
        // Index `before` is the first message taken after the count.
        return gateway.messages().get(before);
    }

    /** Waits for one more text message than before in the outbox and returns its line. */
    private static String waitForText(final int before) throws Exception {
        assertTrue("no text message", Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                try {
                    return sentTexts().size() > before;
                } catch (Exception e) {
                    // A read failure, for instance while the file is being written, counts as not
                    // sent yet.
                    return false;
                }
            }
        }));
        return sentTexts().get(before);
    }

    @Test
    public void gatewayAnswer2001SendsTheShareAsATextMessage() throws Exception {
        // For this number the gateway answers 2001, which makes the program send the text itself.
        gateway.shareAnswer("5550199", 2001);
        int before = gateway.messages().size();
        int texts = sentTexts().size();
        shareThePage("/page2.html", "Second page");
        Phone.keys("5550199");

        Phone.key(Phone.FIRE);

        assertEquals("sms://5550199\t嗨，向你分享“Second page " + pages.url("/page2.html")
                + "”。若您已安装Soo浏览器，请登录用户中心频道“我的分享”查看；若您未安装Soo浏览器，请编辑短信LLQ到10650000下载安装。", waitForText(texts));
        SearchShareSteps.waitForToast("Sharing success");
        // With 2001 the gateway records no message.
        assertEquals(before, gateway.messages().size());
    }

    @Test
    public void copiedAddressSharedWithAFriendOffTheNetworkGoesByTextMessage() throws Exception {
        gateway.shareAnswer("5550177", 1002);
        int texts = sentTexts().size();
        PageDriver.open(pages.url("/page1.html"), "First page");
        SearchShareSteps.choose("Tools", "Copy");
        CopyContentForm copy = (CopyContentForm) SearchShareSteps.waitForScreen(CopyContentForm.class);
        SearchShareSteps.focus(copy.choiceGroup, "URL of the page");
        // SOFT_LEFT acts as OK here; SearchTest uses FIRE for the same step.
        Phone.key(Phone.SOFT_LEFT);
        ShortcutMenu shortcuts = (ShortcutMenu) SearchShareSteps.waitForScreen(ShortcutMenu.class);
        SearchShareSteps.focus(shortcuts.choiceGroup, "Share");
        Phone.key(Phone.FIRE);
        SearchShareSteps.waitForScreen(SharePageScreen.class);
        Phone.keys("5550177");

        Phone.key(Phone.FIRE);

        // A copied address carries only the URL, without a title.
        assertEquals("sms://5550177\t嗨，向你分享“" + pages.url("/page1.html")
                + "”。若您已安装Soo浏览器，请登录用户中心频道“我的分享”查看；若您未安装Soo浏览器，请编辑短信LLQ到10650000下载安装。", waitForText(texts));
        SearchShareSteps.waitForToast("Sharing success");
    }

    @Test
    public void browserSharedWithAFriendSendsNoAddress() throws Exception {
        int before = gateway.messages().size();
        PageDriver.open(pages.url("/page1.html"), "First page");
        SearchShareSteps.choose("Share", "Browser");
        SearchShareSteps.waitForScreen(SharePageScreen.class);
        Phone.keys("5550155");

        Phone.key(Phone.FIRE);

        Map<String, String> message = waitForMessage(before);
        SearchShareSteps.waitForToast("分享成功");
        assertEquals("5550155", message.get("targetMDN"));
        assertEquals("1", message.get("type"));
        // Sharing the browser sends empty strings, not missing fields.
        assertEquals("", message.get("url"));
        assertEquals("", message.get("content"));
    }

    /** Types the number on a fresh share screen for page 1, sends, and waits for the toast. */
    private static void shareAndExpect(String number, String toast) {
        shareThePage("/page1.html", "First page");
        Phone.keys(number);
        Phone.key(Phone.FIRE);
        SearchShareSteps.waitForToast(toast);
    }

    @Test
    public void gatewayResultCodesAreShownAndNothingIsSent() throws Exception {
        gateway.shareAnswer("5550111", 1001);
        gateway.shareAnswer("5550112", 1002);
        gateway.shareAnswer("5550113", 3003);
        int before = gateway.messages().size();
        int textsBefore = sentTexts().size();

        // Each code has its own toast; 3003 has none, so the code itself is shown.
        shareAndExpect("5550111", "发起用户非中国移动用户");
        // 1002, the friend is on another network: a page is not sent by SMS (a copied text is)
        shareAndExpect("5550112", "抱歉，您的好友不是中国移动用户暂时不支持该功能");
        shareAndExpect("5550113", "ResultCode=3003");

        // None of these answers records a message or writes a text.
        assertEquals(before, gateway.messages().size());
        assertEquals(textsBefore, sentTexts().size());
    }

    @Test
    public void emptyOrWrongNumberIsNotSent() throws Exception {
        int before = gateway.messages().size();
        shareThePage("/page1.html", "First page");

        // no number: the contacts are offered instead
        Phone.key(Phone.FIRE);
        // With an empty number, FIRE offers the contacts instead of sending.
        SearchShareSteps.waitForScreen(PimListSelectScreen.class);
        Phone.key(Phone.SOFT_RIGHT);
        SearchShareSteps.waitForScreen(SharePageScreen.class);
        // a contact without a number leaves it empty, so the contacts come again
        pickContact("No Number");
        Phone.key(Phone.FIRE);
        SearchShareSteps.waitForScreen(PimListSelectScreen.class);
        Phone.key(Phone.SOFT_RIGHT);
        SearchShareSteps.waitForScreen(SharePageScreen.class);
        // a number with other characters than digits and a leading '+'
        pickContact("Dash Dot");
        Phone.key(Phone.FIRE);
        SearchShareSteps.waitForToast("Please enter the correct number");
        assertTrue(SearchShareSteps.shown() instanceof SharePageScreen);

        Phone.key(Phone.SOFT_RIGHT);
        SearchShareSteps.waitForScreen(BrowserPage.class);
        // Gives a late send time to show up before the count is checked.
        Phone.pause(500);
        assertEquals(before, gateway.messages().size());
    }

    /** Runs last: its share's thread stays blocked until the stand-in gives up on the held answer. */
    @Test
    public void z_noAnswerWithinTheTimeoutEndsTheShare() throws Exception {
        // -1 makes the gateway hold its answer back.
        gateway.shareAnswer("5550114", -1);
        int textsBefore = sentTexts().size();
        shareThePage("/page1.html", "First page");
        Phone.keys("5550114");

        Phone.key(Phone.FIRE);

        // the progress screen shows while the gateway keeps the answer back
        SearchShareSteps.waitForScreen(ProgressScreen.class);
        // what the share's 30 s timer runs when it expires
        // (on this thread: the program runs it on its Timer's thread, not on the event thread)
        new SharingTimeoutTask(ShareSender.getInstance()).run();
        SearchShareSteps.waitForToast("Sharing operation timed out");
        assertTrue(SearchShareSteps.shown() instanceof BrowserPage);
        assertEquals(textsBefore, sentTexts().size());
    }
}
