/**
 * Receives what happens in a MenuList: events (bit 1 item activated, 2 and 4 value changed, 8
 * page changed, 0x20 selection moved), the page, and the id and value of the item concerned (-1
 * and 0 when no single item is).
 */
public interface MenuListener
{
    /**
     * events can carry several bits at once, as 1 | 2 when a choice item is selected.
     */
    void handleInput(int events, int page, int id, int value);
}
