/*
 * Lays out a formatted string into positioned lines and records draw commands for it. The
 * constructor turns '$' codes into one packed attribute per character and a list of run boundaries
 * with -1 line-break markers. It then passes each run to layoutRun, which wraps text inside the
 * column bounds picked by the run's style and fills lines, lineTexts and per-line alignment pairs.
 * alignLine shifts groups of entries that share bounds, and buildSpanBuckets gathers level-tagged
 * entries into clickable spans. draw reads these structures to emit icon and text commands, and
 * span buttons that call the bound scripts.
 */
package drawable;

import common.DrawItem;
import common.ScriptObj;
import common.Toolkit;

import core.NumVector;
import core.ObjVector;

import engine.CommandRecorder;
import engine.SpriteImage;
import engine.TextRenderer;

public final class TextArea {
    /**
     * Key of the sprite image for inline icons; when null, codeCount stays 0 and every $i code is
     * dropped.
     */
    public String fontKey;
    /**
     * Index into TextRenderer.fonts; the last $f code in the text wins.
     */
    public int fontIndex;
    public int lineHeight;
    public int anchor;
    public int wrapWidth;
    public int flags;
    /**
     * Width used for horizontal anchoring in draw: the last wrap range, or, when that is zero, the
     * x reached at the end of layout.
     */
    public int totalLength;
    /**
     * One NumVector per line, made of 4-int entries: x, size/colour word (icon: vertical offset),
     * index into lineTexts (icon: negated code), and level/width word (icon: advance).
     */
    public ObjVector lines = new ObjVector();
    /**
     * One string per text entry; a non-empty string starts with a char 0, or with '#' for a level
     * run.
     */
    public ObjVector lineTexts = new ObjVector();
    public ScriptObj scriptData;
    public String clickScript;
    public String tipScript;
    /**
     * Span lists indexed by level minus one; left null when no $e code was used.
     */
    public ObjVector[] pageSpans;
    /**
     * Scratch shared by all instances: the offset and line-relative width before each character of
     * the run being laid out, so a wrap can rewind to a chosen break.
     */
    public static float[] charOffsets = new float[512];
    public static float[] charPrefixWidths = new float[512];
    
    public TextArea(String text, ScriptObj data, int lineHeight, int anchor, int wrapWidth, int color) {
        this(text, null, data, lineHeight, anchor, wrapWidth, color, 0, 0);
    }
    
    /**
     * Two passes: parse codes into attributes, charCodes and breakIndices, then lay out runs,
     * align them and build spans. fontKey must be set before the icon checks, because codeCount
     * comes from its sprite frame count.
     */
    public TextArea(String text, String fontKey, ScriptObj data, int lineHeight, int anchor,
                    int wrapWidth, int color, int flags, int sizeCode) {
        int type = data.type();
        
        this.fontKey = fontKey;
        int runLevel = 0;
        int[] wrapRanges;
        // Type 5 gives column boundaries, and style n lays out between wrapRanges[n-1] and
        // wrapRanges[n]; any other type gives one range from 0 to the number (or 0).
        if (type == 5) {
            ObjVector ary = data.getAry();
            wrapRanges = new int[ary.size()];
            for (int i = 0; i < ary.size(); i++) {
                wrapRanges[i] = ((ScriptObj) ary.get(i)).getNum();
            }
        } else {
            wrapRanges = new int[2];
            wrapRanges[0] = 0;
            wrapRanges[1] = type == 2 ? data.getNum() : 0;
        }
        
        this.lineHeight = lineHeight;
        this.anchor = anchor;
        this.wrapWidth = wrapWidth;
        this.flags = flags;
        this.totalLength = wrapRanges[wrapRanges.length - 1];
        
        // A zero width means no wrapping: 32767 is also the value alignLine treats as an unbounded
        // column it leaves alone.
        if (this.totalLength == 0) {
            wrapRanges[1] = 32767;
            this.lineHeight = wrapWidth;
        }
        
        int codeCount = 0;
        if (fontKey != null) {
            SpriteImage image = SpriteImage.acquire(fontKey);
            codeCount = image.getFrameCount();
        }
        
        // Even part of sizeCode; for example sizeCode 5 gives sizeBase 4 and a starting runSize of
        // 1, and attributes store sizeBase + curSize.
        int sizeBase = sizeCode / 2 * 2;
        
        NumVector attributes = new NumVector(text.length());
        NumVector charCodes = new NumVector(attributes.size());
        // Run boundaries as indices into attributes, with -1 marking a line break; closeRun
        // appends to it.
        NumVector breakIndices = new NumVector();
        breakIndices.append(0);
        
        ObjVector runAttributes = new ObjVector();
        
        int curColor = color;
        int runColor = color;
        int runSize = sizeCode - sizeBase;
        int curSize = runSize;
        int curAlign = 0;
        int curLevel = 0;
        int runStyle = 0;
        int runSpecial = 0;
        int curStyle = 0;
        int maxLevel = 0;
        // Colour a negative $c value returns to.
        int savedColor = curColor;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean emitChar = true;
            int isSpecial = 0;
            
            // "$x" followed by two digits is a formatting code; "$$" is a literal '$'
            if (c == '$') {
                c = text.charAt(++i);
                
                if (c != '$') {
                    emitChar = false;
                    switch (c) {
                        case 'A':
                        case 'a':
                            // Only the first $a on a line applies, since curAlign is cleared only
                            // by $n and $t.
                            if (curAlign == 0) {
                                curAlign = Toolkit.stringToInt(text, i + 1, i + 3);
                            }
                            i += 2;
                            break;
                        case 'C':
                        case 'c':
                            curColor = Toolkit.stringToInt(text, i + 1, i + 3);
                            if (curColor >= 0) {
                                if (curColor != runColor) {
                                    savedColor = runColor;
                                }
                            } else {
                                curColor = savedColor;
                                savedColor = curColor;
                            }
                            i += 2;
                            break;
                        case 'I':
                        case 'i':
                            // Icon codes are stored plus one so zero stays free; a code outside
                            // 1..codeCount leaves emitChar false and the character is dropped.
                            c = (char) (Toolkit.stringToInt(text, i + 1, i + 3) + 1);
                            if (c > '\0' && c <= codeCount) {
                                emitChar = true;
                                isSpecial = 1;
                            }
                            i += 2;
                            break;
                        case 'N':
                        case 'n':
                            closeRun(attributes, breakIndices);
                            // On consecutive $n codes, an empty 0..0 run is inserted. The layout
                            // loop skips any entry followed by -1, so without this padding the
                            // earlier -1 would be skipped and the blank line lost.
                            if (breakIndices.get(breakIndices.size() - 1) == -1) {
                                breakIndices.append(0);
                                breakIndices.append(0);
                            }
                            breakIndices.append(-1);
                            curAlign = 0;
                            break;
                        case 'E':
                        case 'e':
                            // Repeating the level of the current run switches the level off.
                            curLevel = Toolkit.stringToInt(text, i + 1, i + 3) + 1;
                            i += 2;
                            if (curLevel == runLevel) {
                                curLevel = 0;
                            }
                            break;
                        case 'F':
                        case 'f':
                            fontIndex = Toolkit.stringToInt(text, i + 1, i + 3);
                            i += 2;
                            break;
                        case 'S':
                        case 's':
                            curSize = Toolkit.stringToInt(text, i + 1, i + 3);
                            i += 2;
                            break;
                        case 'T':
                        case 't':
                            curStyle = Toolkit.stringToInt(text, i + 1, i + 3) + 1;
                            i += 2;
                            curAlign = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
            
            if (emitChar) {
                if (curLevel > maxLevel) {
                    maxLevel = curLevel;
                }
                
                // bits: size << 16 | special << 15 | style << 11 | align << 9 | level << 6 | color
                int attr = sizeBase + curSize << 16 | isSpecial << 15
                        | curStyle << 11 | curAlign << 9 | curLevel << 6 | curColor;
                
                // runSpecial becomes -1 while isSpecial is 1, so every icon character opens its
                // own one-character run, which is the case layoutRun's icon path handles.
                if (runSpecial != isSpecial
                        || (runStyle != curStyle
                        || runColor != curColor
                        || runLevel != curLevel
                        || runSize != curSize)) {
                    closeRun(attributes, breakIndices);
                    runSize = curSize;
                    runLevel = curLevel;
                    runStyle = curStyle;
                    runColor = curColor;
                    runSpecial = isSpecial > 0 ? -1 : 0;
                }
                
                attributes.append(attr);
                charCodes.append(c);
            }
        }
        
        closeRun(attributes, breakIndices);
        
        int[] pos = new int[2];
        int startIdx = 0;
        int idx = 0;
        int inCurAttrs = 0;
        int xPos = 0;
        
        // The last entry is never a run start, so the loop stops one short; a run spans
        // breakIndices[i] to the next non-negative entry.
        for (int i = 0; i < breakIndices.size() - 1; i++) {
            if (breakIndices.get(i + 1) == -1) continue;
            
            // A -1 marker moves to the next line and column 0.
            if (breakIndices.get(i) < 0) {
                idx++;
                xPos = 0;
            } else {
                int ts;
                for (ts = i; breakIndices.get(ts) < 0; ts++);
                int start = breakIndices.get(ts);
                
                for (ts = i + 1; breakIndices.get(ts) < 0; ts++);
                int end = breakIndices.get(ts);
                
                int style = extractStyle(attributes.get(breakIndices.get(i)));
                int r1, r2;
                
                if (style > 0) {
                    r1 = wrapRanges[style - 1];
                    r2 = wrapRanges[style];
                } else {
                    r1 = wrapRanges[0];
                    r2 = wrapRanges[wrapRanges.length - 1];
                }
                
                // Entering a lower style, or leaving style 0, starts a new block below all
                // existing lines. Moving to a higher style reuses startIdx, so style 2 after style
                // 1 is placed in the column beside it, starting on the same line.
                if (inCurAttrs != style) {
                    if (inCurAttrs >= style || inCurAttrs == 0) {
                        startIdx = lines.size();
                    }
                    inCurAttrs = style;
                    idx = startIdx;
                    xPos = 0;
                }
                
                pos[0] = idx;
                pos[1] = xPos;
                
                layoutRun(attributes, charCodes, runAttributes, pos, start, end, r1, r2);
                
                xPos = pos[1];
                idx = pos[0];
            }
        }
        
        // With no set width, the x reached by the last run becomes the anchoring width.
        if (this.totalLength == 0) {
            this.totalLength = pos[1];
        }
        
        // Each line's pair list is split into groups of consecutive pairs with the same bounds
        // word, and each group is aligned as one span.
        for (int lineIdx = 0; lineIdx < lines.size(); lineIdx++) {
            NumVector runAttrs = (NumVector) runAttributes.get(lineIdx);
            if (runAttrs.size() == 0) continue;
            
            int lastStart = 0;
            int end = 2;
            // end counts ints in steps of two; when the loop ends it equals the list size, so the
            // final call covers the last group.
            for (; end < runAttrs.size() - 1; ) {
                if (runAttrs.get(end + 1) != runAttrs.get(lastStart + 1)) {
                    alignLine(runAttrs, lineIdx, lastStart, end);
                    lastStart = end;
                }
                end += 2;
            }
            
            if (lastStart != end) {
                alignLine(runAttrs, lineIdx, lastStart, end);
            }
        }
        
        if (maxLevel > 0) {
            buildSpanBuckets(maxLevel);
        }
    }
    
    /**
     * start and end are indices into the pair list (2 ints per pair): the pair at start gives the
     * alignment type and the packed bounds.
     */
    public final void alignLine(NumVector attrs, int lineIdx, int start, int end) {
        int attr = attrs.get(start + 1);
        int alignType = attrs.get(start);
        
        if (alignType == 0) return;
        
        int rightBound = 0xffff & attr;
        if (rightBound == 32767) return;
        
        int leftBound = attr >> 16;
        // Turns pair indices into entry indices in the 4-int coordinate list; pair index 2 (the
        // second pair) becomes entry index 4.
        end = end / 2 * 4;
        start = start / 2 * 4;
        
        NumVector coords = (NumVector) lines.get(lineIdx);
        int firstX = coords.get(start);
        int lastX = coords.get(end - 4);
        int codeIdx = coords.get(end - 2);
        int lastCharWidth = 0;
        
        // A text entry's width is measured from its string; an icon entry stores its advance in
        // the fourth slot.
        if (codeIdx >= 0) {
            TextRenderer menuFont = TextRenderer.fonts[fontIndex];
            float w = menuFont.measureWidth((String) lineTexts.get(codeIdx), 0, wrapWidth);
            lastCharWidth = Math.round(w);
        } else {
            lastCharWidth = coords.get(end - 1);
        }
        
        int spanWidth = lastX - firstX + lastCharWidth;
        int adjust = 0;
        int rightBoundWidth = rightBound - leftBound;
        
        // With bounds 0..200 and a span of 120, type 1 centres (adjust 40) and type 2 right-aligns
        // (adjust 80).
        switch (alignType) {
            case 1:
                adjust = (rightBoundWidth - spanWidth) / 2;
                break;
            case 2:
                adjust = rightBoundWidth - spanWidth;
                break;
        }
        
        for (int i = start; i <= end - 4; i += 4) {
            coords.set(i, coords.get(i) + adjust);
        }
    }
    
    /**
     * coords is {line index, x offset} and is updated in place for the caller's next run. Each
     * call adds one entry to the line and one (align, bounds) pair to boxes, then recurses on the
     * next line for any text that did not fit.
     */
    public final void layoutRun(NumVector attrs, NumVector chars, ObjVector boxes, int[] coords,
                           int startIdx, int endIdx, int leftBound, int rightBound) {
        // Creates missing lines together with their pair lists, so both vectors keep the same
        // size.
        for (; coords[0] >= lines.size(); boxes.append(new NumVector())) {
            lines.append(new NumVector());
        }
        
        NumVector line = (NumVector) lines.get(coords[0]);
        NumVector box = (NumVector) boxes.get(coords[0]);
        
        int spriteFlag = attrs.get(startIdx) >> 15 & 1;
        // Icon runs hold exactly one character; its advance and height come from the sprite's
        // vertex table.
        if (endIdx - startIdx == 1 && spriteFlag > 0) {
            SpriteImage image = SpriteImage.acquire(fontKey);
            int spriteIdx = chars.get(startIdx) - 1;
            int sx, sw;
            
            // Outline-only images store 4 floats per frame, others 6; the last two hold advance
            // and height.
            if (image.outlineOnly) {
                sx = (int) image.vertices[spriteIdx * 4 + 2];
                sw = (int) image.vertices[spriteIdx * 4 + 3];
            } else {
                sx = (int) image.vertices[spriteIdx * 6 + 4];
                sw = (int) image.vertices[spriteIdx * 6 + 5];
            }

            int anchor_x = (attrs.get(startIdx) >> 9 & 3);
            int ofs_x = coords[1];
            
            // An icon that overflows wraps, unless it is already at the line start, which stops
            // endless recursion.
            if (leftBound + ofs_x + sx > rightBound && ofs_x > 0) {
                coords[0]++;
                coords[1] = 0;
                layoutRun(attrs, chars, boxes, coords, startIdx, endIdx, leftBound, rightBound);
                return;
            }
            
            box.append(anchor_x);
            box.append(leftBound << 16 | rightBound);
            line.append(coords[1] + leftBound);
            
            coords[1] += sx;
            // Second slot centres the icon vertically within wrapWidth.
            line.append((wrapWidth - sw) / 2);
            line.append(-chars.get(startIdx));
            line.append(sx);
            return;
        }
        
        // Keeps 2 size bits and 6 colour bits of the attribute.
        int sizeAndColor = (attrs.get(startIdx) >> 16 & 3) << 16 | attrs.get(startIdx) & 0x3f;
        TextRenderer menuFont = TextRenderer.fonts[fontIndex];
        // Glyph widths scale by wrapWidth relative to TextRenderer.fontSize.
        float scale = (float) wrapWidth / TextRenderer.fontSize;
        float offset = coords[1];
        StringBuffer sb = new StringBuffer();
        
        int i = startIdx;
        int count = 0;
        float prefixWidth = 0.0F;
        for (; i < endIdx; i++) {
            float w;
            int c = chars.get(i);
            
            // a leading space at the start of a line is dropped
            if (c == ' ' && i == startIdx && offset == 0.0F) continue;
            
            w = (menuFont.ttf.charWidth(c) + menuFont.charSpacingX) * scale;
            
            // Overflow is only a break when something already sits on the line; the listed
            // punctuation code points may go past the bound.
            if (leftBound + offset + w > rightBound && (sb.length() > 0 || offset > 0.0F)
                    && (c != 12289 && c != 65307 && c != 65292
                    && c != 12290 && c != 59 && c != 44 && c != 46)) {
                
                int newIndex;
                
                // break after the last space, ';', ',' or wide character if there is one
                if (sb.length() <= 0 || sb.charAt(sb.length() - 1) <= '\u0180') {
                    newIndex = 0;
                    for (int ts = sb.length() - 1; ts >= 0; ts--) {
                        char x = sb.charAt(ts);
                        if (x == ' ' || x == ';' || x == ',' || x > '\u0180') {
                            newIndex = ts + 1;
                            break;
                        }
                    }
                } else {
                    newIndex = -1;
                }
                
                // If no break point exists and the run's own text fills the width, the word is
                // split at the current character instead of moved whole.
                if (newIndex == 0 && leftBound + prefixWidth + w >= rightBound) {
                    newIndex = -1;
                }
                
                // Truncates at the break and rewinds i to the first character not kept. Skipped
                // leading spaces are not counted, so i - count is the first appended character.
                if (newIndex > -1) {
                    sb.delete(newIndex, sb.length());
                    offset = charOffsets[newIndex];
                    prefixWidth = charPrefixWidths[newIndex];
                    i = i - count + newIndex;
                }
                break;
            }
            
            // Grows the scratch arrays before index count + 1 would run past their length.
            if (count + 1 >= charOffsets.length) {
                growScratch(count * 2 + 2);
            }
            charOffsets[count] = offset;
            charPrefixWidths[count] = prefixWidth;
            count++;
            sb.append((char) c);
            offset += w;
            prefixWidth += w;
        }
        
        box.append(attrs.get(startIdx) >> 9 & 3);
        box.append(leftBound << 16 | rightBound);
        line.append(leftBound + coords[1]);
        line.append(sizeAndColor);
        line.append(lineTexts.size());
        
        // Level runs store their width in the low 16 bits and the level above them;
        // buildSpanBuckets reads both back.
        int level = attrs.get(startIdx) >> 6 & 7;
        if (level > 0) {
            line.append((int) prefixWidth | level << 16);
        } else {
            line.append(0);
        }
        
        if (sb.length() > 0) {
            if (level <= 0) {
                sb.insert(0, (char) 0);
            } else {
                sb.insert(0, '#');
            }
        }
        
        lineTexts.append(sb.toString());
        
        // Leftover characters go on the next line from x 0; otherwise the caller continues at the
        // reached offset.
        if (i < endIdx) {
            coords[0]++;
            coords[1] = 0;
            layoutRun(attrs, chars, boxes, coords, i, endIdx, leftBound, rightBound);
        } else {
            coords[1] = (int) offset;
        }
    }
    
    /**
     * Copies both scratch arrays into new arrays of the given size; callers pass count * 2 + 2.
     */
    private static void growScratch(int size) {
        float[] grown = new float[size];
        System.arraycopy(charOffsets, 0, grown, 0, charOffsets.length);
        charOffsets = grown;
        grown = new float[size];
        System.arraycopy(charPrefixWidths, 0, grown, 0, charPrefixWidths.length);
        charPrefixWidths = grown;
    }
    
    /**
     * Only text entries with a non-zero level word become spans; icon entries carry a negative
     * code and are skipped.
     */
    public final void buildSpanBuckets(int maxLevel) {
        pageSpans = new ObjVector[maxLevel];
        
        for (int i = 0; i < lines.size(); i++) {
            NumVector line = (NumVector) lines.get(i);
            
            for (int j = 0; j < line.size(); j += 4) {
                int spriteIdx = line.get(j + 2);
                int levelIdx = line.get(j + 3);
                
                if (spriteIdx < 0 || levelIdx <= 0) continue;
                
                // Levels were stored as the $e value plus one, so level is the $e argument; the
                // low 16 bits are the run width.
                int level = (levelIdx >> 16) - 1;
                int frame = levelIdx & 65535;
                ObjVector spans = pageSpans[level];
                
                if (spans == null) {
                    spans = new ObjVector();
                    pageSpans[level] = spans;
                }
                
                Span span = new Span();
                span.pageIndex = level;
                span.line = i;
                span.xPos = line.get(j);
                span.frame = frame;
                // Button width is the run width plus 24, height lineHeight plus 8.
                span.icon = new Button2(frame + 24, lineHeight + 8, 0);
                spans.append(span);
            }
        }
    }
    
    /**
     * lineCount below zero draws through the last line; otherwise the range is clamped to the line
     * count. Nothing is drawn unless the recorder is active.
     */
    public void draw(int startLine, int lineCount, float x, float y) {
        if (!CommandRecorder.isActive()) return;
        
        boolean upright = CommandRecorder.needsSubpass();
        int endLine = lines.size();
        int lastLine = startLine + lineCount;
        
        if (lastLine > endLine) {
            lastLine = endLine;
        }
        if (lineCount >= 0) {
            endLine = lastLine;
        }
        
        x += SpriteImage.alignOffsetX(anchor, totalLength);
        float offsetY = SpriteImage.alignOffsetY(anchor, lineHeight * (endLine - startLine));
        
        if (upright) {
            y += offsetY;
        } else {
            y -= offsetY;
        }
        
        // The transform is pushed only when it changes, and popped under the same condition at the
        // end so push and pop stay paired.
        boolean needPush = x != 0.0F || y != 0.0F;
        if (needPush || !upright) {
            CommandRecorder.pushMatrix();
            if (needPush) {
                CommandRecorder.translateTransform(x, y, 0.0F);
            }
            if (!upright) {
                CommandRecorder.scaleTransform(1.0F, -1.0F, 1.0F);
            }
        }
        
        CommandRecorder.applyCurveState(true);
        
        SpriteImage image = null;
        if (fontKey != null) {
            image = SpriteImage.acquire(fontKey);
        }
        
        // Icons from a non-outline image are drawn as a separate command ahead of the text
        // command.
        if (image != null && !image.outlineOnly) {
            DrawItem item = CommandRecorder.obtainCommand();
            item.type = 30;
            item.source = this;
            item.payload = image;
            item.intArg0 = startLine;
            item.intArg1 = endLine;
            CommandRecorder.applyState(item);
            CommandRecorder.currentPass.children.append(item);
        }
        
        if (pageSpans != null) {
            for (int i = 0; i < pageSpans.length; i++) {
                if (pageSpans[i] == null) continue;
                
                for (int j = 0; j < pageSpans[i].size(); j++) {
                    Span span = (Span) pageSpans[i].get(j);
                    // Span buttons are drawn and polled only for visible lines, and only when a
                    // click script is bound.
                    if (span.line >= startLine && span.line < endLine && clickScript != null) {
                        int state = span.icon.update(CommandRecorder.currentVm.isRunnable());
                        // Button y is the line top minus half the gap between lineHeight and
                        // wrapWidth.
                        int sy = span.line * lineHeight - (lineHeight - wrapWidth) / 2;
                        
                        span.icon.draw(span.xPos - 12, sy - 4, true);
                        // State 3 fires the click script with the span's level and the bound data;
                        // state 2 clears the active button.
                        if (state == 3) {
                            argAt(argList, 0).setNum(span.pageIndex);
                            argAt(argList, 1).set(scriptData);
                            CommandRecorder.invokeScript(clickScript, argList);
                        } else if (state == 2) {
                            Button2.clearActive();
                        }
                        // The tip script is called on each visible frame and also receives x, y
                        // and the stored width.
                        if (tipScript != null) {
                            argAt(argList, 0).setNum(span.pageIndex);
                            argAt(argList, 1).set(scriptData);
                            argAt(argList, 2).setNum(span.xPos);
                            argAt(argList, 3).setNum(sy);
                            argAt(argList, 4).setNum(span.frame);
                            CommandRecorder.invokeScript(tipScript, argList);
                        }
                    }
                }
            }
        }
        
        DrawItem item = CommandRecorder.obtainCommand();
        item.type = 31;
        item.source = this;
        item.intArg0 = startLine;
        item.intArg1 = endLine;
        CommandRecorder.applyState(item);
        CommandRecorder.currentPass.children.append(item);
        
        CommandRecorder.applyCurveState(false);
        if (needPush || !upright) {
            CommandRecorder.popMatrix();
        }
    }
    
    /**
     * Style number from bits 11 to 14 of a packed attribute; 0 means no column.
     */
    public final int extractStyle(int attr) {
        return attr >> 11 & 0xF;
    }
    
    /**
     * Must run before draw for span buttons to appear, since draw checks clickScript.
     */
    public void bindScripts(ScriptObj data, String clickScript, String tipScript) {
        this.scriptData = new ScriptObj(data);
        this.clickScript = clickScript;
        this.tipScript = tipScript;
    }
    
    /**
     * Appends the current attribute count as a run end, and returns early when no character has
     * been emitted.
     */
    public final void closeRun(NumVector attrs, NumVector breakIndices) {
        if (attrs.size() == 0) return;
        
        boolean isSpecialRun = breakIndices.size() > 1 
                && breakIndices.get(breakIndices.size() - 2) != attrs.size();
        boolean isRunWrap = breakIndices.get(breakIndices.size() - 1) == -1;
        
        // Right after a -1 marker, the previous boundary is repeated so the run following the
        // break has its own start entry; without it the layout loop would read the end as the
        // start.
        if (isSpecialRun && isRunWrap) {
            breakIndices.append(breakIndices.get(breakIndices.size() - 2));
        }
        breakIndices.append(attrs.size());
    }
    
    public int getTotalHeight() { return lines.size() * lineHeight; }
    public int getLineCount() { return lines.size(); }
    public int getTotalLength() { return totalLength; }
    
    /**
     * Joins at most ten line strings, with their leading marker characters, and adds "..." when
     * more exist.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        int count = Math.min(10, lineTexts.size());
        
        for (int i = 0; i < count; i++) {
            sb.append(lineTexts.get(i));
        }
        
        if (count < lineTexts.size()) {
            sb.append("...");
        }
        
        return "TextArea " + sb.toString();
    }
    
    /**
     * Returns one slot of a script array; argList is reused across every script call.
     */
    public ScriptObj argAt(ScriptObj ary, int index) { return (ScriptObj) ary.getAry().get(index); }
    /**
     * Five reusable argument slots filled by draw before each invokeScript.
     */
    public static ScriptObj argList = new ScriptObj(new ObjVector());
    static {
        for (int i = 0; i < 5; i++) {
            argList.getAry().append(new ScriptObj());
        }
    }

    /**
     * One clickable level run: its level, line, x, stored width and the button drawn for it.
     */
    public final class Span {
        public int pageIndex;
        public int line;
        public int xPos;
        public int frame;
        public Button2 icon;
    }
}
