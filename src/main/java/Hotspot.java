public class Hotspot {

    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    private boolean visited = false;
    private int id;

    /**
     * Bounds are stored shifted left by 12 to match the rider position scale; for example x 3 with
     * width 2 gives minX 12288 and maxX 20480.
     */
    public Hotspot(int x, int y, int width, int height, int id) {
        this.minX = x << 12;
        this.minY = y << 12;
        this.maxX = this.minX + (width << 12);
        this.maxY = this.minY + (height << 12);
        this.id = id;
    }

    // test if the rider is inside
    // mode 0 tests the rectangle, any other mode a circle around its centre
    public final boolean hitTest(Rider rider, int mode) {
        int riderX = rider.x;
        int riderY = rider.y;
        int radius = rider.radius;
        int edge;
        // The rectangle test is strict on every edge, so a rider exactly on a border counts as
        // outside.
        if (mode == 0) {
            edge = this.minX;
            if (riderX > edge) {
                edge = this.minY;
                if (riderY > edge) {
                    edge = this.maxX;
                    if (riderX < edge) {
                        edge = this.maxY;
                        if (riderY < edge) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            // The circle test drops the 12 fraction bits, then compares squared distance to the
            // centre with (radius + 1) squared. At radius 0 only the centre tile itself hits,
            // because the comparison is strict: 0 < 1.
            int tileX = riderX >> 12;
            int tileY = riderY >> 12;
            radius >>= 12;
            int centerX = (this.minX + this.maxX) / 2 >> 12;
            int centerY = (this.minY + this.maxY) / 2 >> 12;
            int dx = tileX - centerX;
            int dy = tileY - centerY;
            int reach = radius + 1;

            return dx * dx + dy * dy < reach * reach;
        }
    }

    public final boolean isVisited() {
        return this.visited;
    }

    public final int getId() {
        return this.id;
    }

    public final void markVisited() {
        this.visited = true;
    }
}
