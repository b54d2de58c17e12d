/*
 * Loads bitmap fonts and text from a packed resource and draws that text on a MIDP Graphics.
 * loadResources reads the header, builds each font group's glyph and compose images from
 * palette-indexed pixels, then reads the character tables and the permanent B text groups.
 * loadSection later reopens the same resource, skips to one section and replaces the A groups with
 * it. Text is drawn either from a String, by finding each char in glyphChars and then
 * composeChars, or from rows of glyph indices, where a negative byte names a compose entry. All
 * state is static and shared: loadResources must run with bOnlyImages false before any text call,
 * and loadSection needs the offsets it stores.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Renderer
{
    /**
     * Plain strings of the current section's A groups, one array of lines per group; null for
     * groups stored as glyph indices.
     */
    public static String[][] stringsA;
    /**
     * Plain strings of the B groups, which loadResources loads once and keeps across sections.
     */
    public static String[][] stringsB;
    
    /**
     * Rows of glyph indices for the current section's A groups. A byte b >= 0 is a glyph index,
     * and b < 0 names compose entry -b-1, so -1 is entry 0 and -3 is entry 2.
     */
    public static byte[][][] encodedLines;
    /**
     * Glyph-index rows of the B groups, in the same encoding as encodedLines; callers reach them
     * with ids of 1000 and above.
     */
    public static byte[][][] encodedLinesB;
    
    /**
     * Per font group, the char drawn by each glyph image, in the same order as glyphImages and
     * glyphWidths.
     */
    public static char[][] glyphChars;
    /**
     * Chars that have no glyph of their own and are drawn as a base glyph plus a compose image.
     */
    public static char[][] composeChars;
    public static byte[][][] composeParts;       // glyph index and compose image index
    /**
     * Per compose entry, the x shift of the compose image from the base glyph's left edge.
     */
    public static byte[][] composeOffsetX;
    public static byte[][] composeOffsetY;
    public static Image[][] glyphImages;
    /**
     * Stored glyph widths. Each image is one pixel narrower than its entry, and the width sums
     * keep the extra pixel.
     */
    public static byte[][] glyphWidths;
    public static Image[][] composeImages;
    public static byte[][] imageWidths;
    public static byte[][] imageHeights;
    /**
     * Per font group, the height of every glyph image. It also serves as the line height, both in
     * heightOf and when blocks step down a line.
     */
    public static byte[] fontHeight;
    /**
     * Per font group, the y shift added before drawing. loadResources allocates it zero-filled and
     * reads nothing into it.
     */
    public static short[] baseY;
    /**
     * Font group used by each A group, taken from the type byte of the section.
     */
    public static short[] groupType;
    
    public static short[] groupTypeB;//same as groupType for B
    
    /**
     * Per A group, the pixel gap between glyphs that the row-drawing methods pass on as spacing.
     */
    public static short[] groupGap;
    /**
     * Per B group, the pixel gap between glyphs, as groupGap is for the A groups.
     */
    public static short[] groupGapB;
    
    /**
     * Section start positions, counted in bytes from the end of the offset table. The header holds
     * one more entry than its count byte.
     */
    public static int[] offsets;
    
    /**
     * Starts at a value no section index uses, so the first loadSection call always reads.
     */
    public static int loadedIndex = -100;
    
    
    // loading
    public static void loadResources(MIDlet m, boolean bOnlyImages){
        // Declared outside the try so the finally block can close it after any failure.
        DataInputStream is = null;
        try {
            is = new DataInputStream(m.getClass().getResourceAsStream("r"));
            // The first header byte is read and not used.
            is.readByte();

            // The count byte is one less than the number of offsets. A byte of 4 gives five ints.
            offsets = new int[is.readByte() + 1];
            offsets[0] = is.readInt();
            for (short i = 0; i < offsets.length - 1; i++) {
                offsets[i + 1] = is.readInt();
            }
            
            // Each font group now holds a glyph image set, a palette and an optional compose image
            // set. They are read in stream order, and later reads depend on earlier counts.
            int fontGroups = is.readByte();
            glyphImages = new Image[fontGroups][];
            glyphWidths = new byte[fontGroups][];
            composeImages = new Image[fontGroups][];
            imageWidths = new byte[fontGroups][];
            imageHeights = new byte[fontGroups][];
            fontHeight = new byte[fontGroups];
            
            for (int f = 0; f < fontGroups; f++) {
                short glyphImagesCount = is.readShort();
                glyphImages[f] = new Image[glyphImagesCount];
                glyphWidths[f] = new byte[glyphImagesCount];
                fontHeight[f] = is.readByte();
                // Reused below for the length of the compose palette.
                short bufferLength = is.readShort();//length of the palette data
                
                for (int k = 0; k < glyphImagesCount; k++) {
                    glyphWidths[f][k] = is.readByte();
                }
                
                byte[] rgbData = new byte[bufferLength];
                is.readFully(rgbData);
                
                int[] rgb = new int[bufferLength / 3];
                
                //convert the RGB triplets into ARGB colors, the first one is transparent
                for (int k = 0; k < bufferLength / 3; k++) {
                    int alpha = 255;
                    if (k == 0) {
                        alpha = 0;
                    }
                    
                    // Packs one palette entry as ARGB. The & 255 stops a negative byte from
                    // sign-extending over the higher channels. Entry 1 with bytes 0x10, 0x20 and
                    // 0x30 becomes 0xFF102030, while entry 0 gets alpha 0, so index 0 is
                    // transparent.
                    rgb[k] = ((alpha << 24) | ((rgbData[k * 3 + 0] & 255) << 16) | ((rgbData[k * 3 + 1] & 255) << 8) | rgbData[k * 3 + 2] & 255);
                }
                
                // The raw bytes are dropped once the int palette exists, which frees them before
                // the pixel data is read.
                rgbData = null;
                
                //create the images from the indexed data and glyph widths
                for (int k = 0; k < glyphImagesCount; k++) {
                    // Each glyph image is (width - 1) pixels wide and fontHeight[f] rows high, one
                    // palette index per pixel. A width byte of 6 and a font height of 9 give a 5x9
                    // image from 45 bytes.
                    byte[] imgData = new byte[fontHeight[f] * (glyphWidths[f][k] - 1)];
                    is.readFully(imgData);
                    glyphImages[f][k] = ImageBank.createImage(glyphWidths[f][k]-1, fontHeight[f], (byte) 0, imgData, rgb, true, false);
                }
                
                rgb = null;
                
                // A compose count of zero means the group has no compose images, no compose sizes
                // and no compose palette in the stream.
                short composeImagesCount = is.readShort();
                
                if (composeImagesCount != 0) {
                    composeImages[f] = new Image[composeImagesCount];
                    imageWidths[f] = new byte[composeImagesCount];
                    imageHeights[f] = new byte[composeImagesCount];
                    bufferLength = is.readShort();
                    
                    for (int k = 0; k < composeImagesCount; k++) {
                        imageWidths[f][k] = is.readByte();
                        imageHeights[f][k] = is.readByte();
                    }
                    
                    byte[] rgbDataCompose = new byte[bufferLength];
                    is.readFully(rgbDataCompose);
                    
                    int[] rgbCompose = new int[bufferLength / 3];
                    
                    for (int k = 0; k < bufferLength / 3; k++) {
                        int alpha = 255;
                        if (k == 0) {
                            alpha = 0;
                        }
                        rgbCompose[k] = ((alpha << 24) | ((rgbDataCompose[k * 3 + 0] & 255) << 16) | ((rgbDataCompose[k * 3 + 1] & 255) << 8) | rgbDataCompose[k * 3 + 2] & 255);
                    }
                    
                    for (int k = 0; k < composeImagesCount; k++) {
                        // Compose images take their full stored width and height, with no
                        // one-pixel trim as the glyphs have.
                        byte[] imgData = new byte[imageWidths[f][k] * imageHeights[f][k]];
                        is.readFully(imgData);
                        
                        composeImages[f][k] = ImageBank.createImage(imageWidths[f][k], imageHeights[f][k], (byte) 0, imgData, rgbCompose, true, false);
                    }
                } else {
                    // This group's imageWidths and imageHeights stay null as well.
                    composeImages[f] = null;
                }
            }  //<- closes the glyph group loop
            
            //should the texts not be loaded ?
            if (bOnlyImages) {
                // When only images are wanted, the stream stops here, and the char tables, baseY
                // and B groups keep their earlier values.
                return;
            }
            
            baseY = new short[fontGroups];
            
            glyphChars = new char[fontGroups][];
            composeChars = new char[fontGroups][];
            composeParts = new byte[fontGroups][][];
            composeOffsetX = new byte[fontGroups][];
            composeOffsetY = new byte[fontGroups][];
            //for every font group
            for (int f = 0; f < fontGroups; f++) {
                int glyphsCount = is.readInt();
                glyphChars[f] = new char[glyphsCount];
                //chars are stored xor-ed with their index
                for (int k = 0; k < glyphsCount; k++) {
                    // Each char is stored XORed with its index in the table. XORing with k again
                    // restores it.
                    glyphChars[f][k] = (char) (is.readChar() ^ (char) k);
                }
                
                // The compose count is one signed byte, so at most 127 entries are read per group.
                int composeCharsCount = is.readByte();
                composeChars[f] = new char[composeCharsCount];
                composeParts[f] = new byte[composeCharsCount][2];
                composeOffsetX[f] = new byte[composeCharsCount];
                composeOffsetY[f] = new byte[composeCharsCount];
                
                for (int k = 0; k < composeCharsCount; k++) {
                    composeChars[f][k] = (char) (is.readChar() ^ (char) k);
                    composeParts[f][k][0] = is.readByte();
                    composeParts[f][k][1] = is.readByte();
                    composeOffsetX[f][k] = is.readByte();
                    composeOffsetY[f][k] = is.readByte();
                }
            }//<- closes the group loop
            
            
            // The B groups follow the char tables of all font groups.
            int stringGroups = is.readByte();//number of text groups
            stringsB = new String[stringGroups][];
            groupTypeB = new short[stringGroups];
            groupGapB = new short[stringGroups];
            
            encodedLinesB = new byte[stringGroups][][];
            
            for (int i = 0; i < stringGroups; i++) {
                // The group name is read only to move past it.
                is.readUTF();
                int type = is.readByte();
                // Types 0 and 1 hold plain strings that are unmasked into stringsB. Any other type
                // holds rows of glyph indices, and its font group is type - 2.
                if (type == 0 || type == 1) {
                    int linesCount = is.readInt();
                    
                    stringsB[i] = new String[linesCount];
                    
                    for (int k = 0; k < linesCount; k++) {
                        // Each line is unmasked with its character positions before it is stored.
                        stringsB[i][k] = new String(unmask(is.readUTF()));
                    }
                } else {
                    //lines already encoded as glyph indices
                    groupTypeB[i] = (short) (type - 2);
                    groupGapB[i] = is.readByte();
                    
                    int length = is.readInt();
                    encodedLinesB[i] = new byte[length][];

                    for (int k = 0; k < length; k++) {
                        int listLength = is.readInt();
                        
                        encodedLinesB[i][k] = new byte[listLength];
                        //for each char in this line
                        for (int j = 0; j < listLength; j++) {
                            // Bytes go in unchanged, keeping negative values as compose
                            // references.
                            encodedLinesB[i][k][j] = is.readByte();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        finally{
            // The stream is closed on both the normal path and after a swallowed exception. Any
            // arrays filled before the failure keep their contents.
            try{if (is != null) is.close();}catch (Exception e) {}
        }
    }
    
    /**
     * Replaces the A groups with section which, then rebuilds A group 40 from the app name and
     * version. A repeated call with the loaded index returns at once. The old A arrays are cleared
     * and collected first, so only one section is held at a time.
     */
    public static void loadSection(MIDlet m, int which) {
        if (which == loadedIndex) {
            return;
        }
        // The index is recorded before the read, so a failed read is not retried by a later call
        // with the same index.
        loadedIndex = which;
        
        stringsA = null;
        
        groupType = null;
        groupGap = null;
        encodedLines = null;
        
        System.gc();
        
        DataInputStream is = null;
        try {
            is = new DataInputStream(m.getClass().getResourceAsStream("r"));
            // The header is walked again to reach the end of the offset table, which is the base
            // of the offsets values.
            is.readByte();
            // This byte is the offset count, and the loop skips the matching offset ints.
            byte fontGroups = is.readByte();
            //skip the offset table
            is.readInt();
            for (int i = 0; i < fontGroups; i++) {
                is.readInt();
            }
            // An index with no following offset is not read. The method returns with the A arrays
            // left null.
            if (which + 1 >= offsets.length) {
                return;
            }
            int bytesSkipped = 0;
            int totalSkipCalls = 0;
            do
            {
                // skipBytes may skip fewer bytes than asked, so the loop repeats with what is
                // left. The call count limit ends the loop once a call can no longer advance, as
                // at the end of the stream.
                bytesSkipped += is.skipBytes(offsets[which] - bytesSkipped);
                totalSkipCalls++;
            } while (bytesSkipped < offsets[which] && totalSkipCalls <= offsets[which]);
            if (totalSkipCalls > offsets[which]) return;
            // The section name is skipped.
            is.readUTF();
            
            int count = is.readInt();
            
            stringsA = new String[count][];
            groupType = new short[count];
            groupGap = new short[count];
            encodedLines = new byte[count][][];
            
            for (int i = 0; i < count; i++) {
                int type = is.readByte();
                
                // A negative type is a plain-string group that also carries an int gap. A type
                // of -5 gives font group 3 and is then read as plain strings.
                if (type < 0) {
                    groupGap[i] = (short) is.readInt();
                    groupType[i] = (short) (-type - 2);
                    type = 1;
                }
                
                if (type == 0 || type == 1) {//plain strings
                    int linesCount = is.readInt();
                    stringsA[i] = new String[linesCount];
                    for (int j = 0; j < linesCount; j++) {
                        stringsA[i][j] = new String(unmask(is.readUTF()));
                    }
                } else { //lines already encoded as glyph indices
                    // Glyph-encoded A groups store a one-byte gap, unlike the int gap of the
                    // negative types.
                    groupType[i] = (short) (type - 2);
                    
                    groupGap[i] = is.readByte();
                    
                    int linesCount = is.readInt();
                    encodedLines[i] = new byte[linesCount][];
                    
                    for (int j = 0; j < linesCount; j++) {
                        int lineLength = is.readInt();
                        encodedLines[i][j] = new byte[lineLength];
                        for (int l = 0; l < lineLength; l++) {
                            encodedLines[i][j][l] = is.readByte();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        finally{
            // The stream is closed on every path, the early returns above among them.
            try{if (is != null) is.close();}catch (Exception e) {}
        }
        
        // The code below needs A groups 39 and 40 to be encoded groups. If they are missing, or
        // the section failed to load, it throws, because it sits outside the try.
        System.gc();
        String credits, appName, appVersion;
        appName = BattleshipCanvas.midlet.getAppProperty("MIDlet-Name");
        // Keeps the text after the first colon of the app name, or the whole name if there is
        // none. A name of "ab:cd" becomes "CD" after upper-casing.
        credits = appName.indexOf(":") != -1 ? appName.substring( appName.indexOf(":") + 1) : appName;
        credits = credits.toUpperCase();
        
        //get midlet suite version
        appVersion = BattleshipCanvas.midlet.getAppProperty("MIDlet-Version");
        appVersion = " : " + appVersion;
        
        // Both strings are turned into glyph indices of group 40's font so they can sit among its
        // rows.
        byte[] nameRow = encodeText(credits, groupType[40]);
        byte[] versionRow = encodeText(appVersion, groupType[40]);
        
        // The rebuilt group 40 holds four new rows followed by all its old rows.
        byte[][] linesToSet = new byte[encodedLines[40].length + 4][];
        linesToSet[0] = nameRow;//line 0 will be the application name
        linesToSet[2] = new byte[0];//this is the empty line
        
        // Row 1 joins group 39's first row with the version text, so it needs room for both.
        linesToSet[1] = new byte[encodedLines[39][0].length + versionRow.length];//first line of group 39 followed by the version
        linesToSet[3] = new byte[0];//an empty line
        
        int j;
        for (j = 0; j < encodedLines[39][0].length; j++)
        {
            linesToSet[1][j] = encodedLines[39][0][j];
        }
        
        for (int i = 0; i < versionRow.length; i++)
        {
            linesToSet[1][j + i] = versionRow[i];
        }
        
        for (int i = 0; i < encodedLines[40].length; i++)
        {
            linesToSet[i + 4] = encodedLines[40][i];
        }
        // The new array replaces the old one, so every later draw of group 40 includes the name
        // and version rows.
        encodedLines[40] = linesToSet;
    }
    
    /**
     * Draws one char at its plain position, with no offset for its place in a string. A char in
     * neither table is not drawn.
     */
    public static void drawChar(char glyph, int x, int y, int type, Graphics g) {
        y += baseY[type];
        boolean notGlyph = true;
        // glyphChars is searched first, so a char found there is never drawn from the compose
        // table.
        for (int i = 0; i < glyphChars[type].length; i++)//for all the glyphs in the group
        {
            if (glyphChars[type][i] == glyph) {
                notGlyph = false;
                drawGlyph(0, x, y, type, i, g);
                break;
            }
        }
        
        if (notGlyph)//compose too ?
        {
            for (int i = 0; i < composeChars[type].length; i++) {
                if (composeChars[type][i] == glyph) {
                    drawComposite(0, x, y, type, i, g);
                    return;
                }
            }
        }
    }
    
    /**
     * Draws a glyph-index row. Under RIGHT alignment, x marks the row's right end. Under HCENTER,
     * x marks its middle. Any exception is swallowed, so a bad index draws nothing.
     */
    private static void drawRow(byte[] row, int x, int y, Graphics g, int align, int type, int spacing) {
        try {
            if ((align & Graphics.RIGHT) > 0) {
                x -= rowWidth(row, type, spacing);
            } else if ((align & Graphics.HCENTER) > 0) {
                x -= rowWidth(row, type, spacing) >> 1;
            }
            
            y += baseY[type];
            
            drawGlyphRow(spacing, type, row, g, x, y);
        } catch (Exception e)
        {
        }
    }
    
    /**
     * Draws a String char by char, aligned by textWidth the same way drawRow aligns rows.
     */
    public static void drawText(String text, int x, int y, int type, int spacing, Graphics g, int align) {
        if ((align & Graphics.RIGHT) > 0) {
            x -= textWidth(text, type, spacing);
        } else if ((align & Graphics.HCENTER) > 0) {
            x -= textWidth(text, type, spacing) >> 1;
        }
        
        y += baseY[type];
        int charWidth;
        for (int i = 0; i < text.length(); i++)//for all the glyphs
        {
            charWidth = 0;
            boolean notGlyph = true;
            char ch = text.charAt(i);
            for (int j = 0; j < glyphChars[type].length; j++)//for all the glyphs from the current group
            {
                if (glyphChars[type][j] == ch) {
                    notGlyph = false;
                    // The char position i goes in as charOffset, so each glyph sits one more pixel
                    // to the left. The real step is therefore width + spacing - 1, the step
                    // textWidth counts.
                    charWidth = drawGlyph(i, x, y, type, j, g);
                    break;
                }
            }
            
            // A char in neither table keeps charWidth 0 but still moves x by spacing.
            if (notGlyph)//could not find the glyph
            {
                for (int j = 0; j < composeChars[type].length; j++) {
                    if (composeChars[type][j] == ch) {
                        charWidth = drawComposite(i, x, y, type, j, g);
                        break;
                    }
                }
            }
            
            
            // With widths 6 and 4, a spacing of 2 and x = 0, the first glyph lands at 0 and the
            // second at 8 - 1 = 7.
            x += charWidth + spacing;
        }
    }
    
    /**
     * Draws compose entry i as its base glyph plus a compose image placed by the entry's offsets.
     * It returns the base glyph's width, so the compose image has no effect on advance.
     */
    private static int drawComposite(int charOffset, int x, int y, int type, int i, Graphics g) {
        byte baseWidth = glyphWidths[type][composeParts[type][i][0]];
        
        //draw the first part
        g.drawImage(glyphImages[type][composeParts[type][i][0]], x - charOffset, y, Graphics.LEFT | Graphics.TOP);
        
        //and then draw the second part
        g.drawImage(composeImages[type][composeParts[type][i][1]], x - charOffset + composeOffsetX[type][i], y + composeOffsetY[type][i], Graphics.LEFT | Graphics.TOP);
        
        return baseWidth;
    }
    
    /**
     * Draws glyph i shifted left by charOffset and returns its stored width for the caller's
     * advance.
     */
    private static int drawGlyph(int charOffset, int x, int y, int type, int i, Graphics g) {
        byte w = glyphWidths[type][i];
        g.drawImage(glyphImages[type][i], x - charOffset, y, Graphics.LEFT | Graphics.TOP);
        return w;
    }
    
    /**
     * Draws every row of a group, one under another, each moved down by the given spacing plus the
     * font's line height. The id keeps its 1000 offset because drawLine decodes it again.
     */
    public static void drawBlock(int id, int x, int y, Graphics g, int align, int spacing) {
        byte[][] splittedText;
        int type;
        
        if (id >= 1000) {//addressing groupB
            id -= 1000;
            splittedText = encodedLinesB[id];
            type = groupTypeB[id];
            id += 1000;
        } else {
            splittedText = encodedLines[id];
            type = groupType[id];
        }
        
        for (int i = 0; i < splittedText.length; i++) {
            drawLine(id, i, x, y, g, align);
            y += spacing + fontHeight[type];
        }
    }
    
    /**
     * Draws the rows of a group that fit above clipHeight, measured from y, offset by clipX and
     * clipY. The return value is always the group's full row count, not the number drawn.
     */
    public static int wrapLines(int id, int x, int y, int clipX, int clipY, int clipHeight, Graphics g, int align, int defaultSpacing)
    {
        byte[][] splittedText = null;
        short[] currentGroupType = null;
        // The group's gap entry is passed to drawRow as the gap between glyphs.
        int gap = gapOf(id);
        
        //all the line groups A have id < 1000
        if (id >= 1000) {//addressing groupB
            id -= 1000;
            splittedText = encodedLinesB[id];
            currentGroupType = groupTypeB;
        } else {
            splittedText = encodedLines[id];
            currentGroupType = groupType;
        }
        
        short type = currentGroupType[id];//type of the current glyph group
        
        int linesGoneThrough = splittedText.length;
        
        System.out.println("splittedText.length="+splittedText.length);
        
        for (int i = 0; i < splittedText.length; i++) {
            //stop once the next line would pass the clip height
            if (y + fontHeight[type] > clipHeight) {
                break;
            }
            else
            {
                //otherwise we draw the line
                if (y >= 0) {
                    drawRow(splittedText[i], x + clipX, y + clipY, g, align, type, gap);
                }
            }
            
            y += defaultSpacing + fontHeight[type];
            
        }
        
        return linesGoneThrough;
        
    }
    
    /**
     * Lays a row block out in a box width wide and height tall, then draws the rows lying between
     * clipY and clipY + height at screen y clipYEnd. It returns the row count, whether or not all
     * rows were drawn.
     */
    public static int drawLines(byte[][] lines, int clipY, int clipX, int clipYEnd, int width, int height, Graphics g, int align, int lineSpacing, int type, int spacing) {
        int x = 0;
        int y = 0;
        
        int lineCount = lines.length;
        
        if ((align & Graphics.HCENTER) > 0) {
            // x is the box's right edge or middle, and drawRow then pulls each row back by all or
            // half of its own width.
            x = width >> 1;
        } else if ((align & Graphics.RIGHT) > 0) {
            x = width;
        }
        
        //vertically
        if ((align & Graphics.VCENTER) > 0) {
            // The shift applies after the subtraction, so this centres the block. Three rows of
            // height 10 with lineSpacing 2 in a 100-pixel box give (100 - 36) >> 1 = 32.
            y = height - lineCount * (fontHeight[type] + lineSpacing) >> 1;
        } else if ((align & Graphics.BOTTOM) > 0) {
            y = height - lineCount * (fontHeight[type] + lineSpacing);
        }
        
        
        
        for (int i = 0; i < lines.length; i++) {
            
            // Stops once a row's bottom would pass the bottom of the visible window.
            if (y + fontHeight[type] - clipY > height) {
                break;
            }
            else
            {
                if (y >= clipY) {
                    // Content y is mapped to screen y by removing the scroll clipY and adding
                    // clipYEnd.
                    drawRow(lines[i], x + clipX, y + clipYEnd - clipY, g, align, type, spacing);
                }
            }
            y += lineSpacing + fontHeight[type];
        }
        
        return lineCount;
    }
    
    //draws an encoded line followed by a text
    public static void drawLineText(int id, int index, String text, int x, int y, int type, int spacing, Graphics g, int align)
    {
        if ((align & Graphics.RIGHT) > 0)
        {
            x -= lineWidth(id, index) + textWidth(text, type, spacing);
        }
        else if ((align & Graphics.HCENTER) > 0)
        {
            // The shift applies to the sum, so the pair is pulled back by half their combined
            // width.
            x -= lineWidth(id, index) + textWidth(text, type, spacing) >> 1;
        }
        
        // Each piece is drawn left-aligned after x has been moved for the alignment asked for, so
        // the pieces stay side by side.
        drawLine(id, index, x, y, g, Graphics.LEFT);
        drawText(text, x + lineWidth(id, index), y, type, spacing, g, Graphics.LEFT);
    }
    
    //draws an encoded line, a text and another encoded line
    public static void drawLineTextLine(int leftId, int leftIndex, String text, int rightId, int rightIndex, int x, int y, int type, int spacing, Graphics g, int align)
    {
        if ((align & Graphics.RIGHT) > 0)
        {
            x -= lineWidth(leftId, leftIndex) + textWidth(text, type, spacing) + lineWidth(rightId, rightIndex);
        }
        else if ((align & Graphics.HCENTER) > 0)
        {
            // As in drawLineText, the whole sum of three widths is halved.
            x -= lineWidth(leftId, leftIndex) + textWidth(text, type, spacing) + lineWidth(rightId, rightIndex) >> 1;
        }
        
        drawLine(leftId, leftIndex, x, y, g, Graphics.LEFT);
        int textX = x + lineWidth(leftId, leftIndex);
        drawText(text, textX, y, type, spacing, g, Graphics.LEFT);
        // The right row starts where the text ends, as measured by textWidth.
        drawLine(rightId, rightIndex, textX + textWidth(text, type, spacing), y, g, Graphics.LEFT);
    }
    
    /**
     * Returns the image width, one less than the stored width byte. A compose char reports its
     * base glyph, and an unknown char reports 0.
     */
    public static int glyphWidth(char glyph, int type) {
        for (int i = 0; i < glyphChars[type].length; i++) {
            if (glyphChars[type][i] == glyph) {
                return glyphImages[type][i].getWidth();
            }
        }
        
        for (int i = 0; i < composeChars[type].length; i++) {
            if (composeChars[type][i] == glyph) {
                byte index = composeParts[type][i][0];
                return glyphImages[type][index].getWidth();
            }
        }
        
        return 0;
    }
    
    /**
     * Sums width + spacing - 1 for each char, then takes off one spacing - 1. Widths 6 and 4 with
     * spacing 2 give 7 + 5 - 1 = 11. Unknown chars count as 0.
     */
    public static int textWidth(String text, int type, int spacing) {
        int result = 0;
        boolean notGlyph;
        for (int i = 0; i < text.length(); i++)//all the string chars
        {
            notGlyph = true;
            char ch = text.charAt(i);
            byte w = 0;
            
            for (int j = 0; j < glyphChars[type].length; j++)//all the glyph chars of the current glyph type(group)
            {
                if (glyphChars[type][j] == ch) {
                    notGlyph = false;
                    w = glyphWidths[type][j];
                    break;
                }
            }
            
            if (notGlyph)//checking composite
            {
                for (int j = 0; j < composeChars[type].length; j++) {
                    if (composeChars[type][j] == ch) {
                        byte index = composeParts[type][j][0];
                        w = glyphWidths[type][index];
                        break;
                    }
                }
            }
            
            result += w + spacing - 1;
        }
        
        // An empty string gives 1 - spacing, not 0.
        return result - spacing + 1;
    }
    
    /**
     * Measures one stored row with the same formula as rowWidth, using the group's gap entry as
     * the spacing.
     */
    public static int lineWidth(int id, int index)
    {
        int result = 0;
        byte[][][] splittedList = null;
        byte[] texts = null;
        short type;
        int gap = gapOf(id);
        
        if (id >= 1000) {
            id -= 1000;
            type = groupTypeB[id];
            splittedList = encodedLinesB;
        } else {
            type = groupType[id];
            splittedList = encodedLines;
        }
        texts = splittedList[id][index];
        
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] < 0) {
                // A negative byte is measured by its compose entry's base glyph, matching the
                // advance drawComposite returns.
                result += glyphWidths[type][composeParts[type][-texts[i] - 1][0]] + gap - 1;
            } else {
                result += glyphWidths[type][texts[i]] + gap - 1;
            }
        }
        
        return result - gap + 1;
    }
    
    /**
     * Counts only the B groups, not the groups of the loaded section.
     */
    public static int groupCount() {
        return encodedLinesB.length;
    }
    
    /**
     * This accessor reads the A tables only, so ids of 1000 and above are not decoded here.
     */
    public static int typeOf(int id) {
        return groupType[id];
    }
    
    /**
     * Returns the group's gap between glyphs, decoding ids of 1000 and above to B groups.
     */
    public static int gapOf(int id) {
        if (id >= 1000) {
            return groupGapB[id - 1000];
        }
        return groupGap[id];
    }
    
    /**
     * Returns the line height of the group's font, decoding ids of 1000 and above to B groups.
     */
    public static int heightOf(int id) {
        if (id >= 1000) {
            return fontHeight[groupTypeB[id - 1000]];
        }
        return fontHeight[groupType[id]];
    }
    
    public static int fontHeightOf(int type) {
        return fontHeight[type];
    }
    
    /**
     * Each entry counts width + spacing - 1, and the last spacing - 1 is taken off. This matches
     * where drawGlyphRow places the glyphs.
     */
    private static int rowWidth(byte[] row, int type, int spacing) {
        int result = 0;
        for (int i = 0; i < row.length; i++) {
            if (row[i] < 0) {
                result += glyphWidths[type][composeParts[type][-row[i] - 1][0]] + spacing - 1;
            } else {
                result += glyphWidths[type][row[i]] + spacing - 1;
            }
        }
        
        return result - spacing + 1;
    }
    
    /**
     * Returns the first glyph index for c in the font group, or -1 when the group has no glyph for
     * it.
     */
    public static byte indexOfChar(char c, int type) {
        for (int i = 0; i < glyphChars[type].length; i++) {
            if (glyphChars[type][i] == c) {
                return (byte) i;
            }
        }
        
        return -1;
    }
    
    /**
     * Wraps A group id greedily so rows fit maxWidth where possible, and returns the new rows.
     * With saveWrappedText set, it also replaces the group in encodedLines.
     */
    public static byte[][] wrapLine(int id, int maxWidth, boolean saveWrappedText ) {
        short type = groupType[id];
        
        byte whiteSpaceIndex = indexOfChar(' ', type);
        int lines = encodedLines[id].length;
        short spacing = groupGap[id];
        
        byte[] whiteSpaceRow = new byte[1];
        whiteSpaceRow[0] = whiteSpaceIndex;
        // The width of one space glyph, measured alone, is added for each join below.
        int whiteSpaceWidth = rowWidth(whiteSpaceRow, type, spacing);
        Vector rows = new Vector();
        
        for (int i = 0; i < lines; i++) {
            if (rowWidth(encodedLines[id][i], type, spacing) <= maxWidth) {
                rows.addElement(encodedLines[id][i]);
            } else {
                byte[][] components = splitRow(encodedLines[id][i], whiteSpaceIndex);
                // A row with no word break that can be used is kept whole, even when it is wider
                // than maxWidth.
                if (components.length == 1) {
                    rows.addElement(encodedLines[id][i]);
                } else {
                    byte[] rowSet = components[0];
                    for (int j = 1; j < components.length; j++) {
                        byte[] rowEntry = components[j];
                        // Appends the next word to the row being built while the two widths plus
                        // one space still fit. Otherwise the built row is stored and the word
                        // starts a new row.
                        if (rowWidth(rowSet, type, spacing) + rowWidth(rowEntry, type, spacing) + whiteSpaceWidth <= maxWidth) {
                            byte[] returnArray = new byte[rowSet.length + rowEntry.length + 1];
                            System.arraycopy(rowSet, 0, returnArray, 0, rowSet.length);
                            returnArray[rowSet.length] = whiteSpaceIndex;
                            System.arraycopy(rowEntry, 0, returnArray, rowSet.length + 1, rowEntry.length);
                            rowSet = new byte[returnArray.length];
                            System.arraycopy(returnArray, 0, rowSet, 0, returnArray.length);
                        } else {
                            rows.addElement(rowSet);
                            rowSet = components[j];
                        }
                    }
                    
                    // The last built row is stored after the loop, since only an overflow stores
                    // rows inside it.
                    if (rowSet.length > 0) {
                        rows.addElement(rowSet);
                    }
                }
            }
        }
        
        byte[][] wrapped = new byte[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            byte[] rowEntry = (byte[]) rows.elementAt(i);
            wrapped[i] = rowEntry;
        }

        if (saveWrappedText) {
            // Saving changes the stored group, so a later call wraps the rows already wrapped.
            encodedLines[id] = wrapped;
        }

        rows = null;

        return wrapped;
    }
    
    //splits a row into words at the divider; repeated dividers stay inside the next word
    private static byte[][] splitRow(byte[] row, byte divider) {
        Vector words = new Vector();
        Vector word = new Vector();
        boolean whiteSpaceChanged = false;
        for (int i = 0; i < row.length; i++) {
            if (row[i] != divider) {
                word.addElement(new Byte(row[i]));
                whiteSpaceChanged = true;
            } else {
                // whiteSpaceChanged is true only just after a non-divider byte. That is what tells
                // a first divider from a repeated or leading one.
                if (whiteSpaceChanged) {
                    words.addElement(word);
                    word = new Vector();
                } else {
                    word.addElement(new Byte(row[i]));
                }
                
                whiteSpaceChanged = false;
            }
        }
        
        if (word.size() != 0) {
            words.addElement(word);
        }
        
        byte[][] returnArray = new byte[words.size()][];
        for (int i = 0; i < words.size(); i++) {
            Vector rowEntry = (Vector) words.elementAt(i);
            returnArray[i] = new byte[rowEntry.size()];
            for (int j = 0; j < rowEntry.size(); j++) {
                returnArray[i][j] = ((Byte) rowEntry.elementAt(j)).byteValue();
            }
        }
        
        return returnArray;
    }
    
    /**
     * Draws a row from x, using each entry's position i as charOffset. The real step per glyph is
     * therefore gw + spacing - 1.
     */
    private static void drawGlyphRow(int spacing, int type, byte[] row, Graphics g, int x, int y) {
        for (int i = 0; i < row.length; i++) {
            int gw;
            if (row[i] < 0) {
                // A negative byte b becomes compose entry -b-1.
                gw = drawComposite(i, x, y, type, -row[i] - 1, g);
            } else {
                gw = drawGlyph(i, x, y, type, row[i], g);
            }
            
            x += gw + spacing;
        }
    }
    
    /**
     * Draws one row of group id, aligned like drawRow. Ids of 1000 and above pick a B group and
     * are restored afterwards so lineWidth can decode them again. Any exception is swallowed.
     */
    public static void drawLine(int id, int index, int x, int y, Graphics g, int align) {
        try {
            byte[] row = null;
            short[] currentGroupType = id >= 1000 ? groupTypeB : groupType;
            short type;
            
            if (id >= 1000) {
                id -= 1000;
                type = currentGroupType[id];
                row = encodedLinesB[id][index];
                id += 1000;
            } else {
                type = currentGroupType[id];
                row = encodedLines[id][index];
            }
            
            if ((align & Graphics.RIGHT) > 0) {
                x -= lineWidth(id, index);
            } else if ((align & Graphics.HCENTER) > 0) {
                x -= lineWidth(id, index) >> 1;
            }
            
            drawGlyphRow(gapOf(id), type, row, g, x, y);
        } catch (Exception e) {
        }
    }
    
    /**
     * XORs each char with its position. 0x44 at position 3 becomes 0x47, and applying it twice
     * gives back the input.
     */
    private static char[] unmask( String s )
    {
	char[] result = new char[ s.length() ];
	for ( char i = 0 ; i < s.length() ; i++ )
	    result[i] = (char)( s.charAt(i) ^ i );

	return result;
    }
    
    /**
     * Turns a String into glyph indices of one font group without using compose chars. A char with
     * no glyph gets the glyph count as its value, since j ends there.
     */
    private static byte[] encodeText( String s, int type )
    {
	byte[] result = new byte[ s.length() ];
	char ch;
	int i;

	for ( i = 0 ; i < s.length() ; i++ )
	{
	    ch = s.charAt( i );
	    int j;
	    for ( j = 0 ; j < glyphChars[ type ].length ; j++ )
		if ( glyphChars[ type ][j] == ch ) break;
	    result[i] = (byte)j;
	}

	return result;
    }
}
