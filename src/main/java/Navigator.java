/**
 * Answers contact questions for a body of a given radius at offset (dx, dy), 0..1024, inside
 * TileMap cell (x, y). Corner heights are indexed 0 at low x/low y, 1 at high x/low y, 2 at high
 * x/high y and 3 at low x/high y. neighborCost reads a diagonal neighbour's touching corner,
 * transitionType compares a cell with an edge neighbour, and moveCost and sphereCost turn an edge
 * or a corner into a height gap plus a contact vector. chooseDirection combines two edge checks
 * and one corner check using the shared scratch arrays, so an instance serves one call at a time.
 */
public final class Navigator {
    /**
     * Unit vectors scaled by 1024: 724² + 724² = 1048352, near 1024² = 1048576, and for CONST_VEC
     * 3 × 591² = 1047843.
     */
    public static final int[] NORMAL_N = {0, 724, 724};
    public static final int[] NORMAL_W = {-724, 0, 724};
    public static final int[] NORMAL_S = {0, -724, 724};
    public static final int[] NORMAL_E = {724, 0, 724};
    public static final int[] CONST_VEC = {591, 591, 591};
    public int borderLeft = Integer.MIN_VALUE;
    public int borderRight = Integer.MAX_VALUE;
    public int borderTop = Integer.MAX_VALUE;
    public int borderBottom = Integer.MIN_VALUE;
    /**
     * Rows 0 and 1 receive the edge vectors and row 2 the corner vector, and costs holds the three
     * matching results.
     */
    private int[][] pairBuffer = new int[3][3];
    private int[] costs = new int[3];

    static {
        int[] normalNW = {-591, 591, 591};
        int[] normalSW = {-591, -591, 591};
        int[] normalSE = {591, -591, 591};
    }

    /**
     * Clears the tile map, waits 100 ms, then calls LevelLoader.ensureTiles. An interrupt only
     * shortens the wait.
     */
    public final void sleepAndReset() {
        TileMap.reset();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        LevelLoader.ensureTiles();
    }

    // -31744 marks a missing neighbour cell
    public final int neighborCost(int x, int y, int dir) {
        ShortQuad cell;
        // dir 0..3 picks the diagonal neighbour at (x-1,y-1), (x+1,y-1), (x+1,y+1) or (x-1,y+1)
        // and returns its corner touching cell (x, y). For example, dir 0 reads corner 2. Any
        // other dir gives 0.
        switch (dir) {
            case 3:
                cell = TileMap.getCell(x - 1, y + 1);
                return cell == null ? -31744 : cell.values[1];
            case 2:
                cell = TileMap.getCell(x + 1, y + 1);
                return cell == null ? -31744 : cell.values[0];
            case 1:
                cell = TileMap.getCell(x + 1, y - 1);
                return cell == null ? -31744 : cell.values[3];
            case 0:
                cell = TileMap.getCell(x - 1, y - 1);
                return cell == null ? -31744 : cell.values[2];
            default:
                return 0;
        }
    }

    /**
     * For dir 4 (y-1), 5 (x+1), 6 (y+1) or 7 (x-1), compares the two corners the cells share on
     * that edge with a tolerance of 30. It returns 0 for the same object (two nulls included) or
     * both within 30, 1 for a missing neighbour or one corner more than 30 lower and none higher,
     * and 2 otherwise. For example, own corners 100,100 against 140,100 give 2, and against 50,100
     * give 1.
     */
    public final int transitionType(int x, int y, int dir) {
        ShortQuad cell = TileMap.getCell(x, y);
        ShortQuad other = null;
        switch (dir) {
            case 4:
                other = TileMap.getCell(x, y - 1);
                if (cell == other) {
                    return 0;
                } else if (cell != null && other == null) {
                    return 1;
                } else if (cell == null && other != null) {
                    return 2;
                } else if (other.values[3] <= cell.values[0] + 30 && other.values[2] <= cell.values[1] + 30) {
                    if (other.values[3] + 30 >= cell.values[0] && other.values[2] + 30 >= cell.values[1]) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            case 5:
                other = TileMap.getCell(x + 1, y);
                if (cell == other) {
                    return 0;
                } else if (cell != null && other == null) {
                    return 1;
                } else if (cell == null && other != null) {
                    return 2;
                } else if (other.values[0] <= cell.values[1] + 30 && other.values[3] <= cell.values[2] + 30) {
                    if (other.values[0] + 30 >= cell.values[1] && other.values[3] + 30 >= cell.values[2]) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            case 6:
                other = TileMap.getCell(x, y + 1);
                if (cell == other) {
                    return 0;
                } else if (cell != null && other == null) {
                    return 1;
                } else if (cell == null && other != null) {
                    return 2;
                } else if (other.values[0] <= cell.values[3] + 30 && other.values[1] <= cell.values[2] + 30) {
                    if (other.values[0] + 30 >= cell.values[3] && other.values[1] + 30 >= cell.values[2]) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            case 7:
                other = TileMap.getCell(x - 1, y);
                if (cell == other) {
                    return 0;
                } else if (cell != null && other == null) {
                    return 1;
                } else if (cell == null && other != null) {
                    return 2;
                } else if (other.values[1] <= cell.values[0] + 30 && other.values[2] <= cell.values[3] + 30) {
                    if (other.values[1] + 30 >= cell.values[0] && other.values[2] + 30 >= cell.values[3]) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            default:
                return 0;
        }
    }

    /**
     * Mode k (0..3) squares the distance from corner k, for example (1024-dx, dy) in mode 1, and
     * compares it with radius² on the same >>10 scale. Inside, it returns the neighborCost corner
     * plus Distance.sqrt of the gap minus base and sets out to CONST_VEC. Otherwise it returns 0
     * and leaves out alone. For example, radius 512 with dx = dy = 128 gives nr 256 and dSq 32, so
     * Distance.sqrt(224).
     */
    public final int sphereCost(int x, int y, int dx, int dy, int base, int radius, int mode, int[] out) {
        int result = 0;
        int nr = radius * radius >> 10;
        switch (mode) {
            case 0:
                int dSq = dx * dx + dy * dy >> 10;
                if (dSq < nr) {
                    int dist = Distance.sqrt(nr - dSq);
                    int nc = neighborCost(x, y, 0);
                    out[0] = CONST_VEC[0];
                    out[1] = CONST_VEC[1];
                    out[2] = CONST_VEC[2];
                    result = nc + dist - base;
                }
                break;
            case 1:
                int dxr = 1024 - dx;
                dSq = dxr * dxr + dy * dy >> 10;
                if (dSq < nr) {
                    int dist = Distance.sqrt(nr - dSq);
                    int nc = neighborCost(x, y, 1);
                    out[0] = CONST_VEC[0];
                    out[1] = CONST_VEC[1];
                    out[2] = CONST_VEC[2];
                    result = nc + dist - base;
                }
                break;
            case 2:
                dxr = 1024 - dx;
                int dyr = 1024 - dy;
                dSq = dxr * dxr + dyr * dyr >> 10;
                if (dSq < nr) {
                    int dist = Distance.sqrt(nr - dSq);
                    int nc = neighborCost(x, y, 2);
                    out[0] = CONST_VEC[0];
                    out[1] = CONST_VEC[1];
                    out[2] = CONST_VEC[2];
                    result = nc + dist - base;
                }
                break;
            case 3:
                dyr = 1024 - dy;
                dSq = dx * dx + dyr * dyr >> 10;
                if (dSq < nr) {
                    int dist = Distance.sqrt(nr - dSq);
                    int nc = neighborCost(x, y, 3);
                    out[0] = CONST_VEC[0];
                    out[1] = CONST_VEC[1];
                    out[2] = CONST_VEC[2];
                    result = nc + dist - base;
                }
                break;
        }

        return result;
    }

    /**
     * dir 4..7 selects the edge neighbour at (x,y-1), (x+1,y), (x,y+1) or (x-1,y), whose triangle
     * TileMap.getTriangle writes into out. With no neighbour, or another dir, the result is
     * -31744.
     */
    public final int moveCost(int x, int y, int dx, int dy, int base, int radius, int dir, int mode, int[] out) {
        ShortQuad cell = null;
        switch (dir) {
            case 7:
                cell = TileMap.getCell(x - 1, y);
                if (cell != null) {
                    TileMap.getTriangle(cell, 1, out);
                }
                break;
            case 6:
                cell = TileMap.getCell(x, y + 1);
                if (cell != null) {
                    TileMap.getTriangle(cell, 0, out);
                }
                break;
            case 5:
                cell = TileMap.getCell(x + 1, y);
                if (cell != null) {
                    TileMap.getTriangle(cell, 3, out);
                }
                break;
            case 4:
                cell = TileMap.getCell(x, y - 1);
                if (cell != null) {
                    TileMap.getTriangle(cell, 2, out);
                }
                break;
        }

        if (cell == null) {
            return -31744;
        } else {
            int toF2;
            int result;
            int[] normals;
            short h;
            switch (mode) {
                // Shifts the point back by radius along out. If it stays inside 0..1023 on both
                // axes there is no contact. Otherwise (v + 1024) % 1024 maps -1024..2047 into the
                // neighbour, and the excess of its height over the shifted height is returned, or
                // 0.
                case 0:
                    toF2 = dx - (radius * out[0] >> 10);
                    int yInt = dy - (radius * out[1] >> 10);
                    int zInt = base - (radius * out[2] >> 10);
                    return 0 <= toF2 && toF2 < 1024 && 0 <= yInt && yInt < 1024 ? 0 : (toF2 = TileMap.interpolate(cell, (toF2 + 1024) % 1024, (yInt + 1024) % 1024)) > zInt ? toF2 - zInt : 0;
                case 1:
                    return 0;
                case 2:
                    // toF2 becomes the distance to the shared edge and h the neighbour's height on
                    // that edge. For example, dir 5 with dx = 900 gives 124.
                    toF2 = 1024;
                    h = 0;
                    normals = NORMAL_N;
                    switch (dir) {
                        case 4:
                            toF2 = dy;
                            h = TileMap.interpolate(cell, dx, 1024);
                            normals = NORMAL_N;
                            break;
                        case 5:
                            toF2 = 1024 - dx;
                            h = TileMap.interpolate(cell, 0, dy);
                            normals = NORMAL_W;
                            break;
                        case 6:
                            toF2 = 1024 - dy;
                            h = TileMap.interpolate(cell, dx, 0);
                            normals = NORMAL_S;
                            break;
                        case 7:
                            toF2 = dx;
                            h = TileMap.interpolate(cell, 1024, dy);
                            normals = NORMAL_E;
                            break;
                    }

                    // Within reach, out is replaced by the edge's fixed normal. For example,
                    // radius 256 and distance 124 give (65536 - 15376) >> 10 = 48 for
                    // Distance.sqrt.
                    if (toF2 > radius) {
                        return 0;
                    } else {
                        result = Distance.sqrt(radius * radius - toF2 * toF2 >> 10);
                        out[0] = normals[0];
                        out[1] = normals[1];
                        out[2] = normals[2];
                        return h + result - base;
                    }
                default:
                    return 0;
            }
        }
    }

    /**
     * result starts as (startCost, 3). Index 3 means no candidate exceeded 30, and outVec stays
     * unchanged.
     */
    public final void chooseDirection(int radius, int startCost, int x, int y, int dx, int dy, int[] dirs, int[] modes, int sphereMode, int[] outVec, int[] result) {
        int cost = startCost;
        result[0] = startCost;
        result[1] = 3;

        int idx;
        for(idx = 0; idx < 2; ++idx) {
            this.costs[idx] = this.moveCost(x, y, dx, dy, cost, radius, dirs[idx], modes[idx], this.pairBuffer[idx]);
        }

        // The larger edge cost wins, and on a tie the second one. A missing neighbour scores
        // -31744.
        idx = this.costs[0] > this.costs[1] ? 0 : 1;
        this.costs[2] = this.sphereCost(x, y, dx, dy, cost, radius, sphereMode, this.pairBuffer[2]);
        // The corner wins only by more than 64. For example, edge costs 10 and 40 against 120 give
        // 40 + 64 = 104 < 120, so idx is 2 and result becomes (startCost + 120, 2).
        if (this.costs[idx] + 64 < this.costs[2]) {
            idx = 2;
        }

        // outVec gets a copy because pairBuffer is overwritten by the next call.
        if (this.costs[idx] > 30) {
            outVec[0] = this.pairBuffer[idx][0];
            outVec[1] = this.pairBuffer[idx][1];
            outVec[2] = this.pairBuffer[idx][2];
            result[0] = cost + this.costs[idx];
            result[1] = idx;
        }

    }
}
