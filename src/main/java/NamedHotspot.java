public final class NamedHotspot extends Hotspot {



    private int type;

    public NamedHotspot(int x, int y, int width, int height, int type) {
        // Every named hotspot gets id 1, so its type, not getId, tells these hotspots apart.
        super(x, y, width, height, 1);
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }

    // returns hotspot text for map
    public final String getLabel() {
        String label;
        switch (this.type) {
            case 1:
                label = GameScene.texts.getText(48);
                break;
            case 2:
                label = GameScene.texts.getText(50);
                break;
            case 3:
                label = GameScene.texts.getText(51);
                break;
            case 4:
                // Both branches pick the same text, so the compact flag has no effect on this
                // label.
                if (!GameScene.compact) {
                    label = GameScene.texts.getText(55);
                } else {
                    label = GameScene.texts.getText(55);
                }
                break;
            case 5:
                label = GameScene.texts.getText(57);
                break;
            case 6:
                label = GameScene.texts.getText(59);
                break;
            case 7:
                if (!GameScene.compact) {
                    label = GameScene.texts.getText(63);
                } else {
                    label = GameScene.texts.getText(63);
                }
                break;
            case 8:
                label = GameScene.texts.getText(64);
                break;
            case 9:
                label = GameScene.texts.getText(65);
                break;
            case 10:
                label = GameScene.texts.getText(66);
                break;
            case 11:
                label = GameScene.texts.getText(67);
                break;
            case 12:
                label = GameScene.texts.getText(68);
                break;
            case 13:
                label = GameScene.texts.getText(69);
                break;
            default:
                label = "Invalid hotspot id";
                break;

        }

        return label;
    }
}
