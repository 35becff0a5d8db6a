/*
 * Tube linking entry cell rectangles to exit rectangles, in three layouts picked by type, and
 * showing each marble's remaining countdown as a stack of up to three images. The long constructor
 * runs the short one, then seeds the bonusCount of both marbles. render reads those counts each
 * frame, and interact spends one count per contact with an entry and sends the marble to onSpawn
 * or onFall.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tube extends GameObject {

    public static int DEFAULT_DELAY = 700;
    
    int points;

    int type;

    /**
     * Cell rectangles as x, y, width and height.
     */
    int[] inPos;
    int[] secondPos;
    int[] outPos;
    int[] outPosAlt;

    Image[] images;

    public Tube(World pHandler, int type, int[] src1, int[] src2, int[] dst1, int[] dst2, int points) {
        super(pHandler);

        // points is stored but not used here; the countdown comes from the countdown argument of
        // the longer constructor.
        this.points = points;
        this.type = type;

        switch (type) {
            case 1: //one entry, one exit
                inPos = new int[4];
                secondPos = null;
                outPos = new int[4];
                outPosAlt = null;
                break;

            case 2: //two entries, one exit
                inPos = new int[4];
                secondPos = new int[4];
                outPos = new int[4];
                outPosAlt = null;
                break;

            case 3: //one entry, two exits
                inPos = new int[4];
                secondPos = null;
                outPos = new int[4];
                outPosAlt = new int[4];
                break;

            default:
                // Any type outside 1 to 3 fails construction.
                throw new RuntimeException("Tube(): unknown type");
        }

        //save create _cell rectangle
        for (int i = 0; i < 4; ++i) {
            // src2 is read only for type 2 and dst2 only for type 3, so the other may be null.
            inPos[i] = src1[i];
            
            if (type == 2) {
                secondPos[i] = src2[i];
            }
            outPos[i] = dst1[i];
            
            if (type == 3) {
                outPosAlt[i] = dst2[i];
            }
        }
        
        new StringBuffer().append("Tube.Tube fst_in: ").append(inPos[0]).append(" ").append(inPos[1]).append(" ")
                .append(inPos[2]).append(" ").append(inPos[3]).toString();
        new StringBuffer().append("Tube.Tube fst_out: ").append(outPos[0]).append(" ").append(outPos[1]).append(" ")
                .append(outPos[2]).append(" ").append(outPos[3]).toString();
        if (outPosAlt != null) {
            new StringBuffer().append("Tube.Tube fst_out: ").append(outPosAlt[0]).append(" ").append(outPosAlt[1])
                    .append(" ").append(outPosAlt[2]).append(" ").append(outPosAlt[3]).toString();
        }
    }

    public Tube(World pHandler, int type,
            int[] src1,
            int[] src2,
            int[] dst1,
            int[] dst2,
            int countdown,
            int[] p_pos,
            Image[] p_images,
            int p_points) {

        this(pHandler, type, src1, src2, dst1, dst2, p_points);

        // Both marbles start from the same countdown; the secondary one only when it exists.
        world.primaryLayer.bonusCount = countdown;
        
        if (world.secondaryLayer != null) {
            world.secondaryLayer.bonusCount = countdown;
        }
        
        // Position is the corner of cell p_pos, with no half-cell offset.
        position[0] = p_pos[0] << 10;
        position[1] = p_pos[1] << 10;
        position[2] = TileMap.interpolate(TileMap.getCell(p_pos[0], p_pos[1]), 512, 512);

        images = p_images;

        if ((images != null)) {
            state = 1;
        }

        new StringBuffer().append("Tube.checkCollision: fst_out[vel_y] = ").append(outPos[3]).append(" rounds to go = ")
                .append(countdown).append(" m_pos[X] = ").append(position[0]).append(" m_pos[Y] = ").append(position[1])
                .append(" images[0] = ").append(p_images == null ? null : p_images[0]).append(" images[1] = ").append(p_images == null ? null : p_images[1]).toString();
        
    }

    public final boolean update(int dt, int time) {
        return true;
    }

    public final void render(Graphics g, int x, int y) {
        // The images stack as the count drops: one copy at 2, two at 1, all three at 0 or below.
        // For example, a primary count of 1 draws images[0] at (x-5, y-8) and (x-3, y-13).
        if (world.primaryLayer.bonusCount <= 2) {
            g.drawImage(images[0], x - 5, y - 8, Graphics.TOP | Graphics.LEFT);
        }

        if (world.primaryLayer.bonusCount <= 1) {
            g.drawImage(images[0], x - 3, y - 13, Graphics.TOP | Graphics.LEFT);
        }

        if (world.primaryLayer.bonusCount <= 0) {
            g.drawImage(images[0], x + 0, y - 18, Graphics.TOP | Graphics.LEFT);
        }

        // The secondary marble's stack uses images[1] and sits further up and to the right.
        if (world.secondaryLayer != null) {
            if (world.secondaryLayer.bonusCount <= 2) {
                g.drawImage(images[1], x + 4, y - 26, Graphics.TOP | Graphics.LEFT);
            }

            if (world.secondaryLayer.bonusCount <= 1) {
                g.drawImage(images[1], x + 7, y - 30, Graphics.TOP | Graphics.LEFT);
            }

            if (world.secondaryLayer.bonusCount <= 0) {
                g.drawImage(images[1], x + 11, y - 33, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    //is the marble's cell inside an entry rectangle?
    public final boolean contains(Marble marble) {
        int x1, x2, y1, y2;
        int x9, y9;

        x1 = inPos[0];
        x2 = x1 + inPos[2];
        y1 = inPos[1];
        y2 = y1 + inPos[3];

        x9 = marble.tileX;
        y9 = marble.tileY;

        // Rectangles are half-open, so inPos {2, 3, 4, 1} covers cells x 2 to 5 on row 3 only.
        if ((x1 <= x9) && (x9 < x2) && (y1 <= y9) && (y9 < y2)) {
            return true;
        }

        // Only entries are tested; the exit rectangles are kept but not read here.
        if (type == 2) {
            x1 = secondPos[0];
            x2 = x1 + secondPos[2];
            y1 = secondPos[1];
            y2 = y1 + secondPos[3];

            if ((x1 <= x9) && (x9 < x2) && (y1 <= y9) && (y9 < y2)) {
                return true;
            }
        }

        return false;
    }

    public final void interact(Marble marble) {

        if (contains(marble)) {
            // Each contact uses up one count. The marble falls only when the count reaches exactly
            // 0 and the goal is disabled; otherwise it respawns through this tube.
            marble.bonusCount--;

            if (world.goal.enabled || marble.bonusCount != 0) {
                marble.onSpawn(this);
            } else {
                marble.onFall();
            }
        }
    }
}
