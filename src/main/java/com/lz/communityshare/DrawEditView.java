/*
 * Extends EditText into a rich-text editor that toggles bold, italic and underline and steps font
 * size by 4 on the selected range, by adding, removing and splitting spans on its own Editable.
 * toggleStyle does the span work: each style-button setter stores its button and immediately
 * toggles that style, and the size methods step the size up or down. A TextWatcher keeps typing in
 * line with the bold button: text typed while it is selected becomes bold, and text typed inside
 * bold while it is not selected splits the bold span around it. getTextStyle and setTextView turn
 * per-character bold and size into parallel integer lists and back.
 */
package com.lz.communityshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class DrawEditView extends EditText implements View.OnTouchListener {
    /**
     * Its selected state acts as the current bold mode, read by toggleStyle and by the text
     * watcher.
     */
    public ImageButton boldToggle;

    private ToggleButton italicsToggle;
    private ToggleButton underlineToggle;

    private int screenWidth;

    private int screenHeight;

    private int rangeDifferenceX;

    private int rangeDifferenceY;

    private int upX;

    private int upY;

    private int lastX;

    private int lastY;
    private int downX;
    private int downY;

    private Context mContext;
    private int mDistance = 10;

    /**
     * Caches the display size in pixels, with the height reduced by 50.
     */
    private void getDisplayMetrics(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels - 50;
    }

    public DrawEditView(Context context) {
        super(context);
        mContext = context;
        getDisplayMetrics();
        setOnTouchListener(this);
        addTextChangedListener(new DWTextWatcher());
    }

    public DrawEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        getDisplayMetrics();
        setOnTouchListener(this);
        addTextChangedListener(new DWTextWatcher());
    }

    public DrawEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        getDisplayMetrics();
        setOnTouchListener(this);
        addTextChangedListener(new DWTextWatcher());
    }

    /**
     * Both soft-input helpers act only while the input method manager reports itself active;
     * otherwise they do nothing.
     */
    public static void hideSoftInput(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.showSoftInput(view, 0);
        }
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // Records only the selection end; the start is not kept.
        endvalue = selEnd;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        }
        return false;
    }

    /**
     * Each call raises every selected character's size by 4 pixels from its own current value;
     * defSelectTextSize lowers it instead.
     */
    public void addSelectTextSize() {
        toggleStyle(STYLE_SIZE_L);
    }


    public void defSelectTextSize() {
        toggleStyle(STYLE_SIZE_S);
    }

    /**
     * Calling this both stores the button and toggles bold on the current selection, and
     * toggleStyle reads the button's selected state, so that state must already be set before the
     * call.
     */
    public void setBoldToggleButton(ImageButton boldToggle) {
        this.boldToggle = boldToggle;
        toggleStyle(STYLE_BOLD);
    }

    /**
     * Stores the button and flips italic on the selection; the button's state is not consulted.
     */
    public void setItalicsToggleButton(ToggleButton italicsToggle) {
        this.italicsToggle = italicsToggle;
        toggleStyle(STYLE_ITALIC);
    }

    public void setUnderlineToggleButton(ToggleButton underlineToggle) {
        this.underlineToggle = underlineToggle;
        toggleStyle(STYLE_UNDERLINED);
    }

    private static final int STYLE_BOLD = 0x00;
    private static final int STYLE_ITALIC = 0x01;
    private static final int STYLE_UNDERLINED = 0x02;
    private static final int STYLE_SIZE_L = 0x03;
    private static final int STYLE_SIZE_S = 0x04;
    Button color;
    Button backcolor;
    int endvalue;
    int editsize;
    public void seteditsize(int size) {
        this.editsize = size;
    }


    ArrayList<Integer> boldlist = new ArrayList<>();

    /**
     * Reapplies styling one character at a time: index i of both lists describes the range [i,
     * i+1), so boldlist must be at least as long as sizelist and span must hold at least
     * sizelist.size() characters. A bold value of 1 adds bold; any other value leaves that
     * character unbolded. The bold list has the shape getTextStyle produces.
     */
    public void setTextView(Spannable span, ArrayList<Integer> boldlist, ArrayList<Integer> sizelist) {
        for (int i = 0; i < sizelist.size(); i++) {
            int currsize = sizelist.get(i);
            int bold = boldlist.get(i);
            span.setSpan(new AbsoluteSizeSpan(currsize), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (1 == bold) {
                span.setSpan(new StyleSpan(Typeface.BOLD), i, i + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }

    /**
     * Acts only on a non-empty selection; a bare cursor leaves the text unchanged. Each branch
     * ends by restoring the selection, so repeated presses act on the same range.
     */
    private void toggleStyle(int style) {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        // Swaps the bounds without a temporary when the selection runs backwards: start 7 and end
        // 3 give start 10, then end 10-3=7, then start 10-7=3.
        if (selectionStart > selectionEnd) {
            selectionStart += selectionEnd;
            selectionEnd = selectionStart - selectionEnd;
            selectionStart -= selectionEnd;
        }

        if (selectionEnd > selectionStart) {
            Spannable text = getText();
            boolean exists = false;
            int defaSize = (int) getTextSize();
            // For size changes, records each selected character's current size: the size of the
            // last AbsoluteSizeSpan returned for that character, or the view's text size when none
            // covers it.
            int[] sizes = new int[selectionEnd - selectionStart];
            if (style == STYLE_SIZE_L || style == STYLE_SIZE_S) {
                for (int index = 0; index < sizes.length; index++) {
                    AbsoluteSizeSpan[] size = text.getSpans(selectionStart + index, selectionStart + index + 1, AbsoluteSizeSpan.class);
                    if (size.length > 0) {
                        sizes[index] = size[size.length - 1].getSize();
                    } else {
                        sizes[index] = defaSize;
                    }
                }
            }
            StyleSpan[] styleSpans;
            UnderlineSpan[] underSpan;
            int istart = 0, iEnd = 1;
            switch (style) {
                case STYLE_BOLD:
                    // Every bold span touching the selection is removed and its parts outside the
                    // selection are re-added; bold [2,10) with selection [4,6) becomes bold [2,4)
                    // and [6,10). Finding any bold span also deselects the button.
                    styleSpans = text.getSpans(selectionStart, selectionEnd, StyleSpan.class);
                    for (int i = 0; i < styleSpans.length; i++) {
                        if (styleSpans[i].getStyle() == Typeface.BOLD) {
                            int boldStart = text.getSpanStart(styleSpans[i]);
                            int boldEnd = text.getSpanEnd(styleSpans[i]);
                            text.removeSpan(styleSpans[i]);
                            boldToggle.setSelected(false);
                            exists = true;
                            if (selectionStart <= boldStart) {
                                if (selectionEnd < boldEnd) {
                                    text.setSpan(new StyleSpan(Typeface.BOLD), selectionEnd, boldEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                            } else {
                                if (selectionEnd < boldEnd) {
                                    text.setSpan(new StyleSpan(Typeface.BOLD), boldStart, selectionStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                    text.setSpan(new StyleSpan(Typeface.BOLD), selectionEnd, boldEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                } else {
                                    text.setSpan(new StyleSpan(Typeface.BOLD), boldStart, selectionStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                            }
                        }
                    }
                    // New bold covers the whole selection only when no bold span was found and the
                    // button is selected; boldToggle must be non-null here, and
                    // setBoldToggleButton assigns it just before calling.
                    if (!exists & boldToggle.isSelected() == true) {
                        text.setSpan(new StyleSpan(Typeface.BOLD), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    setSelection(selectionStart, selectionEnd);
                    break;
                case STYLE_ITALIC:
                    // Toggling is all-or-nothing: if any italic span touches the selection, every
                    // such span is removed whole, even where it extends past the selection, and
                    // italic is added only when none exist.
                    styleSpans = text.getSpans(selectionStart, selectionEnd, StyleSpan.class);
                    for (int i = 0; i < styleSpans.length; i++) {
                        if (styleSpans[i].getStyle() == Typeface.ITALIC) {
                            text.removeSpan(styleSpans[i]);
                            exists = true;
                        }
                    }
                    if (!exists) {
                        text.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    setSelection(selectionStart, selectionEnd);
                    break;
                case STYLE_UNDERLINED:
                    // Underline follows the same all-or-nothing rule.
                    underSpan = text.getSpans(selectionStart, selectionEnd, UnderlineSpan.class);
                    for (int i = 0; i < underSpan.length; i++) {
                        text.removeSpan(underSpan[i]);
                        exists = true;
                    }
                    if (!exists) {
                        text.setSpan(new UnderlineSpan(), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    setSelection(selectionStart, selectionEnd);
                    break;
                case STYLE_SIZE_L:
                    // Groups adjacent characters of equal size into runs and lays one larger span
                    // over each run, leaving older size spans in place beneath it. For sizes
                    // [20,20,24]: at i=2 the sizes differ, so [0,2) gets 24 and istart becomes 2;
                    // at i=3 the end is reached, so [2,3) gets 28.
                    for (int i = 1; i <= sizes.length; i++) {
                        if (i == sizes.length || sizes[i - 1] != sizes[i]) {
                            if (sizes[i - 1] != -1) {
                                text.setSpan(new AbsoluteSizeSpan(sizes[i - 1] + 4), selectionStart + istart, selectionStart + i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            istart = i;
                        }
                    }
                    setSelection(selectionStart, selectionEnd);
                    break;
                case STYLE_SIZE_S:
                    // Same run grouping as above, but each run shrinks by 4 while it stays above zero.
                    for (int i = 1; i <= sizes.length; i++) {
                        if (i == sizes.length || sizes[i - 1] != sizes[i]) {
                            if (sizes[i - 1] != -1 && sizes[i - 1] > 4) {
                                text.setSpan(new AbsoluteSizeSpan(sizes[i - 1] - 4), selectionStart + istart, selectionStart + i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            istart = i;
                        }
                    }
                    setSelection(selectionStart, selectionEnd);
                    break;
            }
        }
    }

    /**
     * Returns the shared boldlist field, cleared on every call, so an earlier result changes too.
     * Each character gets 1 if any StyleSpan covering it is bold, whatever other styles are
     * listed before it.
     */
    public ArrayList<Integer> getTextStyle(Spannable span) {
        boldlist.clear();
        StyleSpan[] styleSpans;
        for (int i = 0; i < span.toString().length(); i++) {
            styleSpans = span.getSpans(i, i + 1, StyleSpan.class);
            // i equals the list's current size here, so this appends a 0 that a bold span then
            // changes to 1.
            boldlist.add(i, 0);
            for (StyleSpan styleSpan : styleSpans) {
                if (styleSpan.getStyle() == Typeface.BOLD) {
                    boldlist.set(i, 1);
                }
            }
        }
        return boldlist;
    }

    /**
     * Reconciles typed text with the bold button: beforeTextChanged records where an insertion
     * starts, how many characters it adds and whether the latest change added text, and
     * afterTextChanged uses these to add or split bold spans.
     */
    private class DWTextWatcher implements TextWatcher {
        int startposition;
        boolean addtext;
        int aftersize;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // An insertion or replacement: records where it starts and how many characters were
            // added, for afterTextChanged.
            if (after != 0) {

                aftersize = after;
                startposition = start;
                addtext = true;
            }
            // A pure deletion clears addtext, so afterTextChanged leaves spans alone; the
            // exception is a deletion of more than one character from position 0, which keeps the
            // previous value.
            if (count != 0 && after == 0) {
                if (start == 0 && count != 1) {

                } else {
                    addtext = false;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Editable edit = s;
            StyleSpan currentBoldSpan = null;
            // Only the character just before the cursor is checked for bold; with the cursor at 0,
            // no span is adjusted.
            int position = Selection.getSelectionStart(getText());
            if(position < 0) position = 0;
            if(position > 0) {
                StyleSpan[] spans = edit.getSpans(position - 1,position,StyleSpan.class);
                for(int k=0; k < spans.length; k++) {
                    if(spans[k] instanceof StyleSpan) {
                        if (spans[k].getStyle() == Typeface.BOLD) {
                            currentBoldSpan = spans[k];
                        }
                    }
                }
                if (null != boldToggle) {
                    // With the button on and the preceding character not bold, the inserted range
                    // [startposition, startposition + aftersize) gets its own bold span.
                    if (boldToggle.isSelected() == true && currentBoldSpan == null) {
                        if (addtext) {
                            edit.setSpan(new StyleSpan(Typeface.BOLD),
                                    startposition, startposition + aftersize,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                    } else if (boldToggle.isSelected() == false && currentBoldSpan != null) {
                        // split the bold span so the newly inserted text stays unbolded
                        if (addtext) {
                            // For bold [0,10) with two characters typed at 5 while the button is
                            // off: startposition is 5 and the cursor is 7, so bold is rebuilt as
                            // [0,5) and [7,10), leaving [5,7) plain. Because bold spans are
                            // end-inclusive, text typed right after bold also falls inside the
                            // span and is split off the same way.
                            int span_start = edit.getSpanStart(currentBoldSpan);
                            int span_end = edit.getSpanEnd(currentBoldSpan);
                            edit.removeSpan(currentBoldSpan);
                            if(span_start <= position - 1) {
                                if(span_start< startposition){
                                    edit.setSpan(new StyleSpan(Typeface.BOLD),
                                            span_start,
                                            startposition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                }else {
                                    edit.setSpan(new StyleSpan(Typeface.BOLD),
                                            span_start,
                                            position, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                }}
                            if(span_end > position) {
                                edit.setSpan(new StyleSpan(Typeface.BOLD),
                                        position,
                                        span_end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);}}}}
            }
        }
    }
}
