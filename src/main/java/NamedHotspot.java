/**
 * Maps a numeric type to display text for a rectangular area that inherits Hotspot's hit testing
 * and visited flag. The constructor fixes the inherited id at 1, so getId returns 1 for every
 * instance and the type field is what tells them apart. getLabel reads that type and fetches the
 * text from the shared GameScene instance.
 */
public final class NamedHotspot extends Hotspot {



    private int type;

    public NamedHotspot(int x, int y, int width, int height, int type) {
        // Hotspot shifts the four position and size values left by 12 bits, so x, y, width and
        // height are passed here unscaled.
        super(x, y, width, height, 1);
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }

    // returns hotspot text for map
    public final String getLabel() {
        String label;
        // Types 1 to 13 each pick a fixed string index. Any other type, including 0 or a negative
        // one, falls to the default text.
        switch (this.type) {
            case 1:
                label = GameScene.getInstance().getString(48);
                break;
            case 2:
                label = GameScene.getInstance().getString(50);
                break;
            case 3:
                label = GameScene.getInstance().getString(51);
                break;
            case 4:
                if (!GameScene.compact) {
                    label = GameScene.getInstance().getString(55);
                } else {
                    label = GameScene.getInstance().getString(55);
                }
                break;
            case 5:
                label = GameScene.getInstance().getString(57);
                break;
            case 6:
                label = GameScene.getInstance().getString(59);
                break;
            case 7:
                if (!GameScene.compact) {
                    label = GameScene.getInstance().getString(63);
                } else {
                    label = GameScene.getInstance().getString(63);
                }
                break;
            case 8:
                label = GameScene.getInstance().getString(64);
                break;
            case 9:
                label = GameScene.getInstance().getString(65);
                break;
            case 10:
                label = GameScene.getInstance().getString(66);
                break;
            case 11:
                label = GameScene.getInstance().getString(67);
                break;
            case 12:
                label = GameScene.getInstance().getString(68);
                break;
            case 13:
                label = GameScene.getInstance().getString(69);
                break;
            default:
                label = "Invalid hotspot id";
                break;

        }

        return label;
    }
}
