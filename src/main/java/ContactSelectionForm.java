/*
 * Shows a choice list with one entry per item of a PIM list. On Select it passes the chosen item's
 * first value of field 115 to SharePageScreen as its phone number and shows that screen, while
 * Back returns to the owning ActionHost. The constructor fills the list through populateList,
 * which keeps the contacts vector in step with the shown entries so that the selected index picks
 * the matching PIMItem. Entry labels come from getContactName, which falls back from field 105 to
 * the first two parts of field 106.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactSelectionForm extends ChoiceForm
    implements CommandListener2
{

    public ContactSelectionForm(ActionHost actionhost, int i, PIMList pimlist)
    {
        super("Please select a contact", 3, AppUtil.styles[143]);
        selectCommand = new MenuCommand("Select", 8, 1);
        backCommand = new MenuCommand("Back", 2, 1);
        contacts = new Vector();
        owner = actionhost;
        contactList = pimlist;
        populateList();
        addCommand2(backCommand);
        // Select is offered only when the list has at least one item; a null list leaves just
        // Back.
        if(pimlist != null && pimlist.items() != null && pimlist.items().hasMoreElements())
        {
            addCommand2(selectCommand);
            setSelectCommand(selectCommand);
        }
        setCommandListener(this);
    }

    private void populateList()
    {
        synchronized(this)
        {
            PIMItem pimitem;
            String s;
            try
            {
                createOptionsMenu();
                removeCommand2(selectCommand);
                // Emptied first so that, on a repeated fill, each vector index still equals the
                // index of its shown entry.
                contacts.removeAllElements();
                // The item is added to contacts in the loop update, after its entry is appended,
                // so both grow together.
                for(Enumeration enumeration = contactList.items(); enumeration.hasMoreElements(); contacts.addElement(pimitem))
                {
                    pimitem = (PIMItem)enumeration.nextElement();
                    if((s = getContactName(pimitem)) == null)
                        s = "<Incomplete data>";
                    append3(s, null, AppUtil.styles[210]);
                }

                if(getSize() > 0)
                    setSelectCommand(selectCommand);
            }
            catch(Exception _ex) { }
        }
    }

    public final void commandAction(MenuCommand menucommand, VisibilityAware displayable)
    {
        if(menucommand == backCommand)
        {
            ScreenNavigator.setCurrent(owner);
            return;
        }
        if(menucommand == selectCommand)
            try
            {
                PIMItem pimitem;
                String s;
                // The selected index reads contacts directly; with no selection the lookup throws,
                // the catch swallows it, and this screen stays shown.
                if((pimitem = (PIMItem)contacts.elementAt(getSelectedIndex())).countValues(115) != 0)
                    s = pimitem.getString(115, 0);
                else
                    s = "";
                SharePageScreen.getInstance();
                SharePageScreen.setPhoneNumber(s);
                ScreenNavigator.setCurrent(SharePageScreen.getInstance());
                return;
            }
            catch(Exception _ex)
            {
                return;
            }
    }

    private static String getContactName(PIMItem pimitem)
    {
        String s = null;
        try
        {
            s = pimitem.getString(105, 0);
        }
        catch(Exception _ex) { }
        if(s == null)
        {
            String as[] = null;
            try
            {
                as = pimitem.getStringArray(106, 0);
            }
            catch(Exception _ex) { }
            if(as != null)
            {
                // The first two array entries are joined and trimmed; if nothing remains, null is
                // returned and the caller shows the placeholder.
                StringBuffer stringbuffer = new StringBuffer();
                if(as[0] != null)
                    stringbuffer.append(as[0]);
                if(as[1] != null)
                    stringbuffer.append(as[1]);
                String s1;
                if((s1 = stringbuffer.toString().trim()).length() > 0)
                    s = s1;
            }
        }
        return s;
    }

    private final MenuCommand selectCommand;
    private final MenuCommand backCommand;
    private final ActionHost owner;
    private final PIMList contactList;
    private final Vector contacts;
}
