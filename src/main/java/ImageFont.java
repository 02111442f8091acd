/*
 * Draws numbers from a strip image of equal-width glyph cells, and draws word-wrapped, scrollable
 * text taken from TextData.texts in the small system font. setText must run before drawLines or
 * drawScrolled. It wraps the chosen string into lines, stores the line count in the static
 * lineCount, and derives scrollLimit from that count. scrollUp, scrollDown and setScroll keep
 * scrollOffset between 0 and scrollLimit. drawScrolled passes that offset to drawLines, which
 * lifts the text 8 pixels per step.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFont {

    private Image image;

    private int frameCount;

    /**
     * Width of one glyph cell: image width divided by frameCount, so a 110-pixel strip with 11
     * frames gives 10.
     */
    public int cellWidth;

    public int cellHeight;

    public int spacing = 0;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); //字体
    public static int fontHeight = font.getHeight(); //字体高度
    /**
     * Width of one CJK character in this font; getStringWidth uses it to estimate a string's width
     * from its character count.
     */
    public static int cjkWidth =font.stringWidth("一");
    private int lineGap = -1;   //两行文字之间的距离

    public int lineWidth;   //一行的宽度
    private int textIndex;    //记录 TextData.texts 中的文字数组下标

    /**
     * Static and written by each completed wrapText call, so every instance sees the count of the
     * most recently wrapped text.
     */
    public static int lineCount;     //行数
    private int linesPerPage;    //每页行数
    public int scrollOffset = 0;   //当前 行数偏移
    /**
     * Upper bound for scrollOffset, set by setText from lineCount.
     */
    private int scrollLimit;   //滚动上限

    public String[] lines;    //分割好的文字

    /**
     * One slot per entry of TextData.texts; clearCache releases slots by setting them to null.
     */
    private short[][] frameCache;

    public ImageFont(Image image, int frameCount) throws Exception {
        this.image = image;
        this.frameCount = frameCount;
        this.cellWidth = this.image.getWidth() / this.frameCount;
        this.cellHeight = 8;
        this.frameCache = new short[TextData.texts.length][];
    }

    public final void drawNumber(Graphics g, int number, int x,
            int y, int anchor) {
        String str ;
        str= "" + number;
        // At Graphics.RIGHT, x moves left by the full width. For "-25" with 10-pixel
        // cells and spacing 1, that is 3*11-1 = 32.
        if (anchor == Graphics.RIGHT) {
            x -= str.length() * (this.cellWidth + this.spacing) - this.spacing;
        } else if (anchor == Graphics.HCENTER) {
            x -= (str.length() * (this.cellWidth + this.spacing) - this.spacing)
                    / 2;
        }
        int i = 0;
        int length = str.length();
        //负号位于图片第 10 格
        if (str.charAt(0) == '-') {
            i++;
            // Clipping to one cell and shifting the whole strip left by that many cells leaves
            // only the wanted cell visible. The clip stays set to the last drawn cell after
            // return.
            g.setClip(x, y, this.cellWidth, this.cellHeight);
            g.drawImage(this.image, x - 10 * this.cellWidth, y, Graphics.TOP | Graphics.LEFT);
            x += (this.cellWidth + this.spacing);
        }
        for (; i < length; i++) {
            int digit = str.charAt(i) - '0';
            g.setClip(x, y, this.cellWidth, this.cellHeight);
            // Digit 7 with 10-pixel cells draws the strip at x-70, so cell 7 lands inside the clip
            // at x.
            g.drawImage(this.image, x - digit * this.cellWidth, y, Graphics.TOP | Graphics.LEFT);
            x += (this.cellWidth + this.spacing);
        }
    }


    public final void drawScrolled(Graphics g,
            int x,
            int y, int anchor) {
        drawLines(g, x, y, this.scrollOffset, anchor);
    }

    /**
     * Draws TextData.texts[textIndex] in black, 6 pixels right and 1 pixel up from the given
     * point, and leaves the Graphics colour set to yellow for the caller.
     */
    public static void drawItem(Graphics graphics,int textIndex,int x,
    int y, int anchor) {
    	graphics.setColor(0);
    	graphics.setFont(font);

        graphics.drawString(TextData.texts[textIndex], x+6, y-1, anchor + Graphics.TOP);
        graphics.setColor(16776960); //黄色
   }


    public final void drawLines(Graphics g,
            int x, int y,
            int lineOffset,
            int anchor) {
    	g.setColor(0);
    	g.setFont(font);

        // Draws every slot of lines, including the empty padding strings, with rows fontHeight+1
        // apart. With a 16-pixel font and lineOffset 3, row 2 lands at y+34-24 = y+10.
        for (int i = 0; i < this.lines.length; i++) {
            g.drawString(this.lines[i], x, y + (fontHeight + 1) * i - lineOffset * 8, anchor + Graphics.TOP);
        }
    }



    public final void clearCache(int start, int count)
            throws Exception {
        // end is exclusive, so start 2 with count 3 clears slots 2, 3 and 4.
        int end = start + count;
        for (int j = start; j < end; j++) {
            this.frameCache[j] = null;
        }
        Runtime.getRuntime().gc();
    }


    public static int getFontHeight() {
        return fontHeight;
    }


    public final int getTotalHeight() {
        // lineGap is -1, so this is lineCount*(fontHeight-1)+1; five lines of a 16-pixel font give
        // 76.
        return lineCount * (fontHeight + this.lineGap) - this.lineGap;
    }


    public final int getScrollRange() {
        // Five steps beyond scrollLimit.
        return scrollLimit + 5;
    }

    /**
     * Splits strText into lines no wider than w. It breaks at a newline whose preceding text fits,
     * and otherwise at the widest prefix that fits. The array has 40 slots, and on normal
     * completion the unused ones hold empty strings. If a 41st line is reached, the exception is
     * caught and printed, the lines found so far are returned, and lineCount is left unchanged.
     */
    private static String[] wrapText(String strText, Font font, int w, String breakChars)
    {
        String[] strTextArray = new String[40];
        StringBuffer textBuf =new StringBuffer();
        int lastPos=1;     //上一行的断开位置
        int lineCount=0;

        try
        {
            while( !strText.equals(""))
            {
                int curPos;

                //判断换行(进入新段落
                if ((curPos=strText.indexOf("\n"))>0
                        && font.stringWidth(strText.substring(0,curPos))>w)
                {
                    // A newline counts only if the text before it fits in w; otherwise the width
                    // search below picks the break. A newline at index 0 gives curPos 0, which
                    // produces an empty line.
                    curPos=-1;
                }

                findBreak:
                {
                    if( curPos == -1)
                    {
                        if( lastPos>strText.length())
                            curPos = strText.length();
                        else
                        {
                            // The search starts at the previous line's length. It steps one
                            // character left while the prefix is too wide, or right while one more
                            // character would still fit, and stops at the end of the text.
                            curPos = lastPos;
                            int direction = font.stringWidth(strText.substring( 0,curPos))>w ? -1 : 1;
                            if( curPos<strText.length())
                            {
                                //逐字移动，直到刚好放得下一行
                                while(( font.stringWidth(strText.substring( 0,curPos))>w
                                        || font.stringWidth(strText.substring( 0,curPos+1))<=w)
                                        && (curPos+=direction)!=strText.length())
                                {
                                }
                            }
                        }

                        //判断断句符
                        if( !breakChars.equals(""))
                        {
                            // breakChars lists break characters. Search back for the last one,
                            // falling back to the width fit if none is found.
                            int fitPos = curPos;
                            if( curPos<strText.length())
                            {
                                do
                                {
                                    if( breakChars.indexOf(strText.substring( curPos-1,curPos))!=-1)
                                        break findBreak;
                                }while( --curPos!=0);
                                curPos = fitPos;
                            }
                        }
                    }
                }

                // The next line's width search starts from this line's length.
                lastPos = curPos;
                textBuf.append(strText.substring(0,curPos));
                if(curPos==strText.length())
                {
                	strText="";
                }
                else if((strText=strText.substring(curPos)).substring(0,1).equals("\n"))
                {
                	textBuf.append("");
                	// A newline right after the break is dropped, so the next line does not begin
                	// with it.
                	strText=strText.substring(1);
                }
                strTextArray[lineCount] = new String(textBuf);
                // textBuf held exactly curPos characters, so this empties it for the next line.
                textBuf.delete(0,curPos);
                lineCount ++;
            }

            if (lineCount<40)
            {
                // Padding with empty strings lets drawLines draw all 40 slots without meeting
                // null.
                for( int i=lineCount;i<40;i++)
                   strTextArray[i] ="";
            }
            ImageFont.lineCount=lineCount;
            return strTextArray;
        }
        catch (Exception e)
        {
            System.out.println("getSubsection:"+e);
        }
        return strTextArray;

    }

    public final int getStringWidth(int textIndex) {
        // Treats every character as CJK-wide plus a 3-pixel gap: 4 characters with a 12-pixel
        // cjkWidth and spacing 0 give 60.
        return TextData.texts[textIndex].length() * (cjkWidth + 3) - this.spacing;
    }


    public final void scrollDown(int amount) {
        this.scrollOffset += amount;
        // scrollDown(100) from 0 with a limit of 20 stops at 20.
        if (this.scrollOffset > this.scrollLimit) {
            this.scrollOffset = this.scrollLimit;
        }
    }

    public final void scrollUp(int amount) {
        this.scrollOffset -= amount;
        // Scrolling up never goes above the first line.
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }
    public final void setText(int textIndex, int lineWidth, int height) {
        this.textIndex = textIndex;
        this.lineWidth = lineWidth;
        if (this.lines != null) {
        	this.lines = null;
        }
     	this.lines = wrapText(TextData.texts[this.textIndex], font,
         			this.lineWidth,"");;
       // This must follow wrapText, which sets the static lineCount. More than 5 lines adds 12
       // spare scroll steps.
       this.scrollLimit=lineCount>5 ? lineCount+12 : lineCount;
       // Rows per page assume a 2-pixel gap, one more than drawLines leaves between rows.
       this.linesPerPage = height / (fontHeight + 2);
    }

    public final void setScroll(int offset) {
        // Clamps both ends, so setScroll(-4) gives 0 and a value past scrollLimit gives
        // scrollLimit.
        this.scrollOffset = offset;
        if (this.scrollOffset > this.scrollLimit) {
            this.scrollOffset = this.scrollLimit;
        } else if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }
}
