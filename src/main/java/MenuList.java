import java.util.Vector;

/**
 * The paged menu model behind MenuScreen and the pause menu. Each item has a label (a String, or
 * an Object[] of choices), the page it is on, an id, a type (1 opens the page given by its value,
 * 3 cycles through its choices, the others are plain) and a value. Keys (MenuListener's
 * handleInput bits): 1 up, 2 down, 4 left, 8 right, 16 select, 32 back.
 */
public final class MenuList
{
    private MenuListener listener;
    private final Vector entries = new Vector();
    private int page;
    private int[] pageEntries = new int[0];
    private final Vector parents = new Vector();

    /** Labels and types of every item, set by build. */
    public Object[] allLabels = new Object[0];
    private int[] allTypes = new int[0];
    /** Selected item, as an index into the current page. */
    public int selectedItem;
    /** Items on the current page. */
    public int itemCount;
    /** Items on the longest page. */
    public int maxVisible;

    public MenuList()
    {
    }

    public MenuList(MenuListener listener)
    {
        this.listener = listener;
    }

    public final void setListener(MenuListener listener)
    {
        this.listener = listener;
    }

    public final void clear()
    {
        entries.removeAllElements();
        parents.removeAllElements();
        pageEntries = new int[0];
        itemCount = 0;
        selectedItem = 0;
    }

    public final void addItem(String label, int page, int id, int type)
    {
        addChoiceItem(label, page, id, type, 0, 1);
    }

    public final void addValueItem(String label, int page, int id, int type, int value)
    {
        addChoiceItem(label, page, id, type, value, 1);
    }

    /** count is the number of choices a type 3 item cycles through. */
    public final void addChoiceItem(Object label, int page, int id, int type, int value, int count)
    {
        // Fields: page, id, type, value, count; field(entry, i) reads them by these positions.
        entries.addElement(new Object[]{label, new int[]{page, id, type, value, count}});
    }

    public final void build()
    {
        allLabels = new Object[entries.size()];
        allTypes = new int[entries.size()];
        maxVisible = 0;
        for (int i = 0; i < entries.size(); i++)
        {
            allLabels[i] = label(i);
            allTypes[i] = field(i, 2);
            // Counted once for each item, so a page with k items is counted k times; only the
            // largest count is kept.
            int onPage = 0;
            for (int j = 0; j < entries.size(); j++)
                if (field(j, 0) == field(i, 0))
                    onPage++;
            maxVisible = Math.max(maxVisible, onPage);
        }
    }

    public final int[] getAllTypes()
    {
        return allTypes;
    }

    public final void openPage(int page, int selected)
    {
        this.page = page;
        int count = 0;
        for (int i = 0; i < entries.size(); i++)
            if (field(i, 0) == page)
                count++;
        pageEntries = new int[count];
        count = 0;
        for (int i = 0; i < entries.size(); i++)
            if (field(i, 0) == page)
                pageEntries[count++] = i;
        itemCount = count;
        // An empty page leaves itemCount 0 and selectedItem 0, and handleKey then does nothing.
        selectedItem = Math.max(0, Math.min(selected, count - 1));
        notify(8, -1);
    }

    public final int getPage()
    {
        return page;
    }

    public final Object[] getPageItems()
    {
        Object[] items = new Object[pageEntries.length];
        for (int i = 0; i < items.length; i++)
            items[i] = label(pageEntries[i]);
        return items;
    }

    public final int[] getPageTypes()
    {
        int[] types = new int[pageEntries.length];
        for (int i = 0; i < types.length; i++)
            types[i] = field(pageEntries[i], 2);
        return types;
    }

    public final int getSelectedId()
    {
        return itemCount == 0 ? -1 : field(pageEntries[selectedItem], 1);
    }

    public final int getValue(int item)
    {
        return field(pageEntries[item], 3);
    }

    public final int getMin(int item)
    {
        return 0;
    }

    public final int getMax(int item)
    {
        return field(pageEntries[item], 4) - 1;
    }

    /** Moves a choice item with this id on to its next choice, as the game changed the setting. */
    public final void refreshItem(int id)
    {
        // Every type 3 item with this id advances, on any page.
        for (int i = 0; i < entries.size(); i++)
            if (field(i, 1) == id && field(i, 2) == 3)
                fields(i)[3] = (field(i, 3) + 1) % field(i, 4);
    }

    public final void handleKey(int keys)
    {
        if (itemCount == 0)
            return;
        int entry = pageEntries[selectedItem];
        // Keys are compared whole, so two bits held together match no branch.
        if (keys == 1 && selectedItem > 0)
        {
            selectedItem--;
            notify(0x20, -1);
        }
        else if (keys == 2 && selectedItem < itemCount - 1)
        {
            selectedItem++;
            notify(0x20, -1);
        }
        else if ((keys == 4 || keys == 8) && field(entry, 2) == 3)
        {
            // count must be at least 1, or the remainder divides by zero. Left adds count - 1 to
            // step back without going negative: value 0 of 4 goes to 3.
            int count = field(entry, 4);
            fields(entry)[3] = (field(entry, 3) + (keys == 8 ? 1 : count - 1)) % count;
            notify(keys == 8 ? 2 : 4, entry);
        }
        else if (keys == 16)
        {
            if (field(entry, 2) == 1)
            {
                // Back returns to this page and this selection.
                parents.addElement(new int[]{page, selectedItem});
                openPage(field(entry, 3), 0);
            }
            else if (field(entry, 2) == 3)
            {
                fields(entry)[3] = (field(entry, 3) + 1) % field(entry, 4);
                // Selecting a choice item both activates it and reports its new value.
                notify(1 | 2, entry);
            }
            else
                notify(1, entry);
        }
        else if (keys == 32 && parents.size() > 0)
        {
            int[] parent = (int[]) parents.lastElement();
            parents.removeElementAt(parents.size() - 1);
            openPage(parent[0], parent[1]);
        }
    }

    private void notify(int events, int entry)
    {
        // With no single item, the listener gets id -1 and value 0.
        if (listener != null)
            listener.handleInput(events, page, entry < 0 ? -1 : field(entry, 1), entry < 0 ? 0 : field(entry, 3));
    }

    private Object label(int entry)
    {
        return ((Object[]) entries.elementAt(entry))[0];
    }

    private int[] fields(int entry)
    {
        return (int[]) ((Object[]) entries.elementAt(entry))[1];
    }

    private int field(int entry, int index)
    {
        return fields(entry)[index];
    }
}
