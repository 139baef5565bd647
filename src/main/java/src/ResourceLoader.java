/*
 * Reads binary resources through DataInputStream into static fields, each format being nested
 * arrays whose lengths are stored as short counts before their contents, and adds helpers that
 * decode images and draw random numbers. Callers run a load method, read the arrays from the
 * fields, and keep their own references before the matching unload method sets the fields to null.
 * Some fields are shared: loadLevel and loadMapData both write header, version, spriteRects,
 * cellData and cellShapes, and loadTextTables and loadByteTables both write strings, so the later
 * load replaces the earlier result.
 */
package src;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

// Resource/data loading utility. Loads level data, maps, text and byte tables,
// vectors, sprite frame data, and image resources from resource files.
public final class ResourceLoader
{
    /**
     * One generator shared by randomBelow, randomRange and randomSigned.
     */
    private static Random random = new Random();
    /**
     * Length-prefixed shorts at the start of both level formats; loadMapData takes the map width
     * from header[0] and the height from header[1].
     */
    static short[] header;
    /**
     * Int read right after header in both level formats.
     */
    static int version;
    static short[][] spriteRects;      // five shorts per entry
    static byte[][][] cellData;         // cellData[i][j][0] = cell type
    static short[][][][] cellShapes;    // per-cell short records, length depends on the cell type
    /**
     * Four shorts per entry, filled only by loadLevel.
     */
    static short[][] points;
    static byte[][] mapData;            // mapData[row][col], sized [header[1]][header[0]]
    /**
     * Written by both loadTextTables and loadByteTables, and nulled by either matching unload
     * method.
     */
    static String[] strings;
    static short[][] indexA;
    static short[][] indexB;
    static short[][] indexC;
    static short[][][] paths;
    static byte[][] rowsB;
    static byte[][] rowsC;
    static byte[][] rowsD;
    static byte[][][] nestedBytes;
    /**
     * vectorA through bytesE are filled by loadVectors and nulled by unloadVectors.
     */
    static short[] vectorA;
    static short[] vectorB;
    static short[] vectorC;
    static short[][] matrix;
    static byte[][] bytesE;
    /**
     * spriteFrames leaves are 12 bytes and spriteTiles leaves are 16 bytes, both read by
     * loadSprites.
     */
    static byte[][][][] spriteFrames;
    static byte[][][][] spriteTiles;
    /**
     * The four grid fields are rectangular arrays, each filled by its own load method.
     */
    static String[][] stringGrid;
    static byte[][] grid;
    static short[][] shortGrid;
    static int[][] intGrid;

    /**
     * version keeps its value.
     */
    public static void unloadLevel()
    {
        header = null;
        spriteRects = null;
        cellData = null;
        cellShapes = null;
        points = null;
        mapData = null;
    }

    public static void loadLevel(String path)
    {
        try
        {
            // new Object().getClass() is Object.class, so a path beginning with / is looked up
            // from the classpath root.
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // A short count, then that many shorts.
            header = new short[dis.readShort()];
            for (int i = 0; i < header.length; i++)
                header[i] = dis.readShort();
            version = dis.readInt();
            // A short count of rectangles, each read as exactly five shorts.
            spriteRects = new short[dis.readShort()][];
            for (int i = 0; i < spriteRects.length; i++)
            {
                spriteRects[i] = new short[5];
                for (int j = 0; j < spriteRects[i].length; j++)
                    spriteRects[i][j] = dis.readShort();
            }
            // Cells are grouped: a short group count, then a short cell count per group, then a
            // type byte per cell followed by a type-dependent number of bytes. Type 2 reads two
            // more bytes and type 3 three more; type 0 reads nothing, and type 1 reads nothing but
            // stores two zero bytes, so types 1 and 2 both give three-byte arrays. Example: stream
            // bytes 2, 7, 9 give {2, 7, 9}. Any other type leaves the cell null.
            cellData = new byte[dis.readShort()][][];
            for (int i = 0; i < cellData.length; i++)
            {
                cellData[i] = new byte[dis.readShort()][];
                for (int j = 0; j < cellData[i].length; j++)
                {
                    byte type = dis.readByte();
                    byte[] cell;
                    switch (type)
                    {
                    case 2:
                        cell = new byte[3];
                        cell[0] = type;
                        for (int k = 1; k < cell.length; k++)
                            cell[k] = dis.readByte();
                        cellData[i][j] = cell;
                        break;
                    case 3:
                        cell = new byte[4];
                        cell[0] = type;
                        for (int k = 1; k < cell.length; k++)
                            cell[k] = dis.readByte();
                        cellData[i][j] = cell;
                        break;
                    case 0:
                        cell = new byte[1];
                        cell[0] = type;
                        cellData[i][j] = cell;
                        break;
                    case 1:
                        cell = new byte[3];
                        cell[0] = type;
                        cell[1] = 0;
                        cell[2] = 0;
                        cellData[i][j] = cell;
                        break;
                    default:
                        break;
                    }
                }
            }
            // Shapes follow all cell headers in the stream, in the same group and cell order, so
            // this pass reads cellData[i][j][0] to size each record. Each cell has a short record
            // count; type 0 and 2 records are four shorts, type 1 five shorts, and type 3 reads
            // four shorts and copies the third into a fifth slot, so stream values a, b, c, d
            // become {a, b, c, d, c}.
            cellShapes = new short[cellData.length][][][];
            for (int i = 0; i < cellShapes.length; i++)
            {
                cellShapes[i] = new short[cellData[i].length][][];
                for (int j = 0; j < cellShapes[i].length; j++)
                {
                    cellShapes[i][j] = new short[dis.readShort()][];
                    for (int k = 0; k < cellShapes[i][j].length; k++)
                    {
                        switch (cellData[i][j][0])
                        {
                        case 0:
                            cellShapes[i][j][k] = new short[4];
                            for (int l = 0; l < cellShapes[i][j][k].length; l++)
                                cellShapes[i][j][k][l] = dis.readShort();
                            break;
                        case 1:
                            cellShapes[i][j][k] = new short[5];
                            for (int l = 0; l < cellShapes[i][j][k].length; l++)
                                cellShapes[i][j][k][l] = dis.readShort();
                            break;
                        case 2:
                            cellShapes[i][j][k] = new short[4];
                            for (int l = 0; l < cellShapes[i][j][k].length; l++)
                                cellShapes[i][j][k][l] = dis.readShort();
                            break;
                        case 3:
                            cellShapes[i][j][k] = new short[5];
                            for (int l = 0; l < 4; l++)
                                cellShapes[i][j][k][l] = dis.readShort();
                            cellShapes[i][j][k][4] = cellShapes[i][j][k][2];
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            // Ends with a short count of points, four shorts each.
            points = new short[dis.readShort()][4];
            for (int i = 0; i < points.length; i++)
                for (int j = 0; j < points[i].length; j++)
                    points[i][j] = dis.readShort();
            dis.close();
        }
        catch (IOException ex)
        {
            // Only IOException is caught; the trace is printed, fields assigned before the failure
            // keep their new arrays and later fields keep their previous values.
            ex.printStackTrace();
        }
    }

    /**
     * Same layout as loadLevel up to the shapes, followed by a byte map instead of points.
     */
    public static void loadMapData(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            header = new short[dis.readShort()];
            for (int i = 0; i < header.length; i++)
                header[i] = dis.readShort();
            version = dis.readInt();
            spriteRects = new short[dis.readShort()][];
            for (int i = 0; i < spriteRects.length; i++)
            {
                spriteRects[i] = new short[5];
                for (int j = 0; j < spriteRects[i].length; j++)
                    spriteRects[i][j] = dis.readShort();
            }
            cellData = new byte[dis.readShort()][][];
            for (int i = 0; i < cellData.length; i++)
            {
                cellData[i] = new byte[dis.readShort()][];
                for (int j = 0; j < cellData[i].length; j++)
                {
                    byte type = dis.readByte();
                    byte[] cell;
                    // Only types 0, 1 and 2 are recognised here; any other type leaves the cell
                    // null.
                    switch (type)
                    {
                    case 2:
                        cell = new byte[3];
                        cell[0] = type;
                        for (int k = 1; k < cell.length; k++)
                            cell[k] = dis.readByte();
                        cellData[i][j] = cell;
                        break;
                    case 0:
                        cell = new byte[1];
                        cell[0] = type;
                        cellData[i][j] = cell;
                        break;
                    case 1:
                        cell = new byte[3];
                        cell[0] = type;
                        cell[1] = 0;
                        cell[2] = 0;
                        cellData[i][j] = cell;
                        break;
                    default:
                        break;
                    }
                }
            }
            cellShapes = new short[cellData.length][][][];
            for (int i = 0; i < cellShapes.length; i++)
            {
                cellShapes[i] = new short[cellData[i].length][][];
                for (int j = 0; j < cellShapes[i].length; j++)
                {
                    cellShapes[i][j] = new short[dis.readShort()][];
                    for (int k = 0; k < cellShapes[i][j].length; k++)
                    {
                        // The record is only sized by type here; the shared loop below then reads
                        // four shorts for types 0 and 2 and five for type 1.
                        switch (cellData[i][j][0])
                        {
                        case 0:
                            cellShapes[i][j][k] = new short[4];
                            break;
                        case 1:
                            cellShapes[i][j][k] = new short[5];
                            break;
                        case 2:
                            cellShapes[i][j][k] = new short[4];
                            break;
                        default:
                            break;
                        }
                        for (int l = 0; l < cellShapes[i][j][k].length; l++)
                            cellShapes[i][j][k][l] = dis.readShort();
                    }
                }
            }
            // Rows come from header[1] and columns from header[0], read row by row; for example
            // header {20, 15} reads 15 rows of 20 bytes, 300 in all. header must hold at least two
            // entries.
            mapData = new byte[header[1]][header[0]];
            for (int i = 0; i < mapData.length; i++)
                for (int j = 0; j < mapData[i].length; j++)
                    mapData[i][j] = dis.readByte();
            dis.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public static void loadTextTables(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Each string is in DataInput UTF form: a two-byte length, then modified UTF-8 bytes.
            strings = new String[dis.readShort()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = dis.readUTF();
            // indexA, indexB and indexC share one layout: a short row count, then for each row a
            // short length and its shorts.
            indexA = new short[dis.readShort()][];
            for (int i = 0; i < indexA.length; i++)
            {
                indexA[i] = new short[dis.readShort()];
                for (int j = 0; j < indexA[i].length; j++)
                    indexA[i][j] = dis.readShort();
            }
            indexB = new short[dis.readShort()][];
            for (int i = 0; i < indexB.length; i++)
            {
                indexB[i] = new short[dis.readShort()];
                for (int j = 0; j < indexB[i].length; j++)
                    indexB[i][j] = dis.readShort();
            }
            indexC = new short[dis.readShort()][];
            for (int i = 0; i < indexC.length; i++)
            {
                indexC[i] = new short[dis.readShort()];
                for (int j = 0; j < indexC[i].length; j++)
                    indexC[i][j] = dis.readShort();
            }
            // paths has a short count at each of its three levels; for example counts 1, then 2,
            // then 3 and 1 give one path holding a three-short entry and a one-short entry.
            paths = new short[dis.readShort()][][];
            for (int i = 0; i < paths.length; i++)
            {
                paths[i] = new short[dis.readShort()][];
                for (int j = 0; j < paths[i].length; j++)
                {
                    paths[i][j] = new short[dis.readShort()];
                    for (int k = 0; k < paths[i][j].length; k++)
                        paths[i][j][k] = dis.readShort();
                }
            }
            dis.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * strings is nulled too, even when loadByteTables filled it.
     */
    public static void unloadTextTables()
    {
        strings = null;
        indexA = null;
        indexB = null;
        indexC = null;
        paths = null;
    }

    public static void loadByteTables(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            strings = new String[dis.readShort()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = dis.readUTF();
            // rowsB, rowsC and rowsD are jagged byte tables: a short row count, then for each row
            // a short length and its bytes.
            rowsB = new byte[dis.readShort()][];
            for (int i = 0; i < rowsB.length; i++)
            {
                rowsB[i] = new byte[dis.readShort()];
                for (int j = 0; j < rowsB[i].length; j++)
                    rowsB[i][j] = dis.readByte();
            }
            rowsC = new byte[dis.readShort()][];
            for (int i = 0; i < rowsC.length; i++)
            {
                rowsC[i] = new byte[dis.readShort()];
                for (int j = 0; j < rowsC[i].length; j++)
                    rowsC[i][j] = dis.readByte();
            }
            rowsD = new byte[dis.readShort()][];
            for (int i = 0; i < rowsD.length; i++)
            {
                rowsD[i] = new byte[dis.readShort()];
                for (int j = 0; j < rowsD[i].length; j++)
                    rowsD[i][j] = dis.readByte();
            }
            // Three count levels as in paths, but with bytes at the leaves.
            nestedBytes = new byte[dis.readShort()][][];
            for (int i = 0; i < nestedBytes.length; i++)
            {
                nestedBytes[i] = new byte[dis.readShort()][];
                for (int j = 0; j < nestedBytes[i].length; j++)
                {
                    nestedBytes[i][j] = new byte[dis.readShort()];
                    for (int k = 0; k < nestedBytes[i][j].length; k++)
                        nestedBytes[i][j][k] = dis.readByte();
                }
            }
            dis.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Also nulls strings, which loadTextTables shares.
     */
    public static void unloadByteTables()
    {
        strings = null;
        rowsB = null;
        rowsC = null;
        rowsD = null;
        nestedBytes = null;
    }

    public static void unloadVectors()
    {
        vectorA = null;
        vectorB = null;
        vectorC = null;
        matrix = null;
        bytesE = null;
    }

    public static void loadVectors(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Three short vectors, each a short length then its shorts, followed by a jagged short
            // matrix and a jagged byte table in the row-count, row-length layout.
            vectorA = new short[dis.readShort()];
            for (int i = 0; i < vectorA.length; i++)
                vectorA[i] = dis.readShort();
            vectorB = new short[dis.readShort()];
            for (int i = 0; i < vectorB.length; i++)
                vectorB[i] = dis.readShort();
            vectorC = new short[dis.readShort()];
            for (int i = 0; i < vectorC.length; i++)
                vectorC[i] = dis.readShort();
            matrix = new short[dis.readShort()][];
            for (int i = 0; i < matrix.length; i++)
            {
                matrix[i] = new short[dis.readShort()];
                for (int j = 0; j < matrix[i].length; j++)
                    matrix[i][j] = dis.readShort();
            }
            bytesE = new byte[dis.readShort()][];
            for (int i = 0; i < bytesE.length; i++)
            {
                bytesE[i] = new byte[dis.readShort()];
                for (int j = 0; j < bytesE[i].length; j++)
                    bytesE[i][j] = dis.readByte();
            }
            dis.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes an image from a resource path; on any exception it prints the trace and the path and
     * returns null, so callers must handle null for a missing or undecodable image.
     */
    public static Image loadImage(String path)
    {
        try
        {
            Image img = Image.createImage(path);
            return img;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println(path);
            return null;
        }
    }

    /**
     * Decodes the bytes from readImageBytes; if that returns null, data.length throws, the catch
     * prints the path and null is returned.
     */
    public static Image loadImageFromData(String path)
    {
        try
        {
            byte[] data = readImageBytes(path);
            Image img = Image.createImage(data, 0, data.length);
            return img;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println(path);
            return null;
        }
    }

    /**
     * The file holds a four-byte big-endian length followed by exactly that many image bytes,
     * which readFully reads in full.
     */
    private static byte[] readImageBytes(String path)
    {
        byte[] data = null;
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            int length = dis.readInt();
            data = new byte[length];
            dis.readFully(data);
            dis.close();
        }
        catch (Exception ex)
        {
            // Only a message is printed; null comes back when the failure happens before the array
            // is allocated.
            System.out.println("loadImagedata err!");
        }
        return data;
    }

    /**
     * Unlike readImageBytes, the four-byte length here counts itself, so the payload is length - 4
     * bytes; for example header bytes 0, 0, 0, 10 give length 10 and six color bytes.
     */
    private static byte[] readColorData(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // This local array hides the static header field, which stays untouched.
            byte[] header = new byte[4];
            for (int i = 0; i < header.length; i++)
                header[i] = dis.readByte();
            // Masking each byte with 0xff keeps sign extension out of the shifted parts, so the
            // result equals what readInt would return.
            int length = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16)
                    | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
            byte[] colors = new byte[length - 4];
            dis.readFully(colors);
            dis.close();
            return colors;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println("loadColorData err!");
            return null;
        }
    }

    /**
     * Overwrites the image bytes from offset 41 onward with the color bytes, then decodes the
     * changed bytes. Nothing here catches errors, so a null from either reader, or more color
     * bytes than the image has past offset 41, throws to the caller.
     */
    public static Image loadPaletteImage(String imgPath, String colorPath)
    {
        byte[] imgData = readImageBytes(imgPath);
        byte[] colors = readColorData(colorPath);
        for (int i = 0; i < colors.length; i++)
            imgData[i + 41] = colors[i];
        return Image.createImage(imgData, 0, imgData.length);
    }

    /**
     * Clearing the sign bit makes the value non-negative, so % n yields 0 to n - 1 for positive n;
     * for example n = 240 gives 0 to 239. n = 0 throws ArithmeticException.
     */
    public static int randomBelow(int n)
    {
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /**
     * The divisor min - max is negative when min < max, but Java's % takes the sign of the
     * non-negative dividend, so the remainder is 0 to max - min - 1 and adding min gives min to
     * max - 1. Example: min 5, max 10 gives % -5 in 0 to 4, so 5 to 9. Equal bounds throw
     * ArithmeticException.
     */
    public static int randomRange(int min, int max)
    {
        return (random.nextInt() & 0x7fffffff) % (min - max) + min;
    }

    public static int randomSigned(int n)
    {
        // Without the sign mask the remainder follows the sign of nextInt, so results run from -(n
        // - 1) to n - 1.
        return random.nextInt() % n;
    }

    public static void unloadSprites()
    {
        spriteFrames = null;
        spriteTiles = null;
    }

    public static void loadSprites(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Three short counts nest the frame data, and each innermost entry is a fixed 12
            // bytes.
            spriteFrames = new byte[dis.readShort()][][][];
            for (int i = 0; i < spriteFrames.length; i++)
            {
                spriteFrames[i] = new byte[dis.readShort()][][];
                for (int j = 0; j < spriteFrames[i].length; j++)
                {
                    spriteFrames[i][j] = new byte[dis.readShort()][];
                    for (int k = 0; k < spriteFrames[i][j].length; k++)
                    {
                        spriteFrames[i][j][k] = new byte[12];
                        for (int l = 0; l < spriteFrames[i][j][k].length; l++)
                            spriteFrames[i][j][k][l] = dis.readByte();
                    }
                }
            }
            // No outer count is read for spriteTiles: it gets one entry per spriteFrames entry,
            // then two short counts and fixed 16-byte leaves.
            spriteTiles = new byte[spriteFrames.length][][][];
            for (int i = 0; i < spriteTiles.length; i++)
            {
                spriteTiles[i] = new byte[dis.readShort()][][];
                for (int j = 0; j < spriteTiles[i].length; j++)
                {
                    spriteTiles[i][j] = new byte[dis.readShort()][];
                    for (int k = 0; k < spriteTiles[i][j].length; k++)
                    {
                        spriteTiles[i][j][k] = new byte[16];
                        for (int l = 0; l < spriteTiles[i][j][k].length; l++)
                            spriteTiles[i][j][k][l] = dis.readByte();
                    }
                }
            }
            dis.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public static void unloadStringGrid()
    {
        stringGrid = null;
    }

    /**
     * Grid files store a short row count and a short column count, then rows times columns values
     * row by row; for example 2 and 3 give six strings.
     */
    public static void loadStringGrid(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            int rows = dis.readShort();
            int cols = dis.readShort();
            stringGrid = new String[rows][cols];
            for (int i = 0; i < stringGrid.length; i++)
                for (int j = 0; j < stringGrid[i].length; j++)
                    stringGrid[i][j] = dis.readUTF();
            dis.close();
        }
        catch (Exception ex)
        {
            // Any Exception is caught and printed, including a failure to find the resource.
            ex.printStackTrace();
        }
    }

    public static void unloadGrid()
    {
        grid = null;
    }

    public static void loadGrid(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            int rows = dis.readShort();
            int cols = dis.readShort();
            // One byte per cell, after the same row and column counts as the other grids.
            grid = new byte[rows][cols];
            for (int i = 0; i < grid.length; i++)
                for (int j = 0; j < grid[i].length; j++)
                    grid[i][j] = dis.readByte();
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void unloadShortGrid()
    {
        shortGrid = null;
    }

    public static void loadShortGrid(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            int rows = dis.readShort();
            int cols = dis.readShort();
            // Two bytes per value, so a 2 by 3 grid reads 12 bytes after the counts.
            shortGrid = new short[rows][cols];
            for (int i = 0; i < shortGrid.length; i++)
                for (int j = 0; j < shortGrid[i].length; j++)
                    shortGrid[i][j] = dis.readShort();
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void unloadIntGrid()
    {
        intGrid = null;
    }

    public static void loadIntGrid(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            int rows = dis.readShort();
            int cols = dis.readShort();
            // Four-byte ints per value, so a 2 by 3 grid reads 24 bytes after the counts.
            intGrid = new int[rows][cols];
            for (int i = 0; i < intGrid.length; i++)
                for (int j = 0; j < intGrid[i].length; j++)
                    intGrid[i][j] = dis.readInt();
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
