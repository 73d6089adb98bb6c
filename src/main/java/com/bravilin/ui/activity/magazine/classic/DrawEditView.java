/*
 * Rich-text EditText that toggles bold, italic, underline and font size on the selected
 * characters, or on the whole text when the selection is empty. It does this by adding and
 * removing StyleSpan, UnderlineSpan and AbsoluteSizeSpan objects on its own Editable. An ImageView
 * given through setBoldToggleButton acts as the bold mode. Its selected state decides whether
 * toggleStyle adds bold, and whether DWTextWatcher bolds or unbolds newly typed text. getTextStyle
 * and setTextView turn bold and size into per-character integer lists and back.
 */
package com.bravilin.ui.activity.magazine.classic;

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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

public class DrawEditView extends EditText {

    /**
     * Style codes accepted by toggleStyle; they are private, so outside callers reach bold through
     * setBoldToggleButton and size through addSelectTextSize and defSelectTextSize.
     */
    private static final int STYLE_BOLD = 0;

    private static final int STYLE_ITALIC = 1;

    private static final int STYLE_UNDERLINED = 2;

    private static final int STYLE_SIZE_L = 3;

    private static final int STYLE_SIZE_S = 4;

    /**
     * Set by toggleStyle when it widens an empty selection to the whole text; the bold and size
     * branches read it to avoid turning the caret into a full selection, then reset it to false.
     */
    boolean changeall = false;

    int endvalue;

    int editsize;

    ArrayList<Integer> boldlist = new ArrayList<Integer>();

    /**
     * Its selected state is the bold mode. toggleStyle with STYLE_BOLD dereferences it without a
     * null check, so it must be set first; the text watcher skips bold handling while it is null.
     */
    public ImageView boldToggle;

    public DrawEditView(Context context) {
        super(context);
        // Each constructor attaches its own watcher, so typed text follows the bold mode however
        // the view is created.
        this.addTextChangedListener(new DWTextWatcher());

    }

    public DrawEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addTextChangedListener(new DWTextWatcher());
    }

    public DrawEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.addTextChangedListener(new DWTextWatcher());
    }

    public static void hideSoftInput(Activity context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both helpers act only while the input method manager reports itself active; otherwise
        // the call does nothing.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Activity context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * A caret selection becomes the range 0 to text length, and a backward selection is swapped so
     * start is at most end; nothing happens if the range is still empty, as with empty text.
     */
    private void toggleStyle(int style) {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        if (start == end) {
            end = this.getText().length();
            changeall = true;
            start = 0;
        }
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        if (end > start) {
            Spannable str = getText();

            // For size changes, dftsize records each character's current size: the last
            // AbsoluteSizeSpan returned for that one character, or the view's text size in pixels
            // when none covers it.
            int defsize = (int) getTextSize();
            int[] dftsize = new int[end - start];
            if (style == STYLE_SIZE_L || style == STYLE_SIZE_S) {
                for (int i = 0; i < dftsize.length; i++) {
                    AbsoluteSizeSpan[] sizespans = str.getSpans(
                            start + i, start + i + 1, AbsoluteSizeSpan.class);
                    if (sizespans.length > 0) {

                        dftsize[i] = sizespans[sizespans.length - 1].getSize();
                    } else {
                        dftsize[i] = defsize;
                    }

                }
            }
            switch (style) {
                // Every bold span touching the range is removed, and only its parts outside the
                // range are put back, so the range ends fully unbolded and the toggle is
                // deselected. The range is made bold only when no bold overlapped and the toggle
                // is selected.
                case STYLE_BOLD:
                    StyleSpan[] ss = str
                            .getSpans(start, end, StyleSpan.class);
                    boolean exists = false;
                    for (int i = 0; i < ss.length; i++) {
                        if (ss[i].getStyle() == Typeface.BOLD) {

                            // Example: a bold span 2..10 with selection 4..6 is replaced by 2..4
                            // and 6..10; with selection 0..12 nothing is put back.
                            int temstart = str.getSpanStart(ss[i]);
                            int temend = str.getSpanEnd(ss[i]);
                            str.removeSpan(ss[i]);
                            exists = true;
                            boldToggle.setSelected(false);
                            if (start <= temstart) {
                                if (end >= temend) {

                                } else {
                                    str.setSpan(new StyleSpan(Typeface.BOLD),
                                            end, temend,
                                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                            } else {
                                if (end < temend) {
                                    str.setSpan(new StyleSpan(Typeface.BOLD),
                                            temstart, start,
                                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                    str.setSpan(new StyleSpan(Typeface.BOLD),
                                            end, temend,
                                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                } else {
                                    str.setSpan(new StyleSpan(Typeface.BOLD),
                                            temstart, start,
                                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                                }

                            }
                        }
                    }
                    if (!exists) {
                        if (boldToggle.isSelected()) {
                            str.setSpan(new StyleSpan(Typeface.BOLD), start,
                                    end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                    }
                    // A real selection is reselected after the span change; after a whole-text
                    // change no selection is set, and the flag is cleared.
                    if (!changeall) {
                        setSelection(start, end);
                    } else {
                        changeall = false;

                    }
                    break;
                case STYLE_ITALIC:
                    // An italic span touching the range is removed whole, including any part
                    // outside the range; the range is made italic only when none touched it.
                    StyleSpan[] bs = str.getSpans(start, end, StyleSpan.class);
                    exists = false;
                    for (int i = 0; i < bs.length; i++) {
                        if (bs[i].getStyle() == Typeface.ITALIC) {
                            str.removeSpan(bs[i]);
                            exists = true;
                        }
                    }
                    if (!exists) {
                        str.setSpan(new StyleSpan(Typeface.ITALIC), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    setSelection(start, end);
                    break;
                case STYLE_UNDERLINED:
                    // Any underline touching the range is removed whole; only when there was none
                    // is the range underlined.
                    UnderlineSpan[] uspans = str.getSpans(start, end,
                            UnderlineSpan.class);
                    exists = false;
                    for (int i = 0; i < uspans.length; i++) {
                        str.removeSpan(uspans[i]);
                        exists = true;
                    }
                    if (!exists) {
                        str.setSpan(new UnderlineSpan(), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    setSelection(start, end);
                    break;
                case STYLE_SIZE_L:
                    // Walks dftsize in runs of equal size, with tts marking where the current run
                    // began, and lays one AbsoluteSizeSpan of size plus 4 over each run. The i ==
                    // length test comes first, so dftsize[i] is never read past the end. Example:
                    // start 5 and sizes 20, 20, 30 give 24 over 5..7 and 34 over 7..8.
                    int tts = 0;
                    for (int i = 1; i <= dftsize.length; i++) {
                        if ((i == dftsize.length)
                                || (dftsize[i - 1] != dftsize[i])) {

                            if (dftsize[i - 1] != -1) {
                                str.setSpan(new AbsoluteSizeSpan(
                                        dftsize[i - 1] + 4), tts + start, start
                                        + i,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            tts = i;
                        }
                    }
                    if (!changeall) {
                        setSelection(start, end);
                    } else {
                        changeall = false;
                    }
                    break;

                // Same run walk as STYLE_SIZE_L, but each run above 4 px is made 4 px smaller.
                case STYLE_SIZE_S:
                    int tes2 = dftsize.length;
                    for (int i = 1, tts2 = 0; i <= tes2; i++) {
                        if ((i == dftsize.length)
                                || (dftsize[i - 1] != dftsize[i])) {

                            if (dftsize[i - 1] != -1 && dftsize[i - 1] > 4) {
                                str.setSpan(new AbsoluteSizeSpan(
                                        dftsize[i - 1] - 4), tts2 + start, start
                                        + i,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            tts2 = i;
                        }
                    }
                    if (!changeall) {
                        setSelection(start, end);
                    } else {
                        changeall = false;


                    }
                    break;
            }
        }
    }

    /**
     * Each call lays new size spans over the earlier ones rather than replacing them, growing the
     * selection or the whole text by 4 px per character.
     */
    public void addSelectTextSize() {
        toggleStyle(STYLE_SIZE_L);
    }

    public void defSelectTextSize() {
        toggleStyle(STYLE_SIZE_S);
    }

    /**
     * Fills and returns the shared boldlist field, so the list from an earlier call is
     * overwritten. An entry of 1 marks a character that any bold StyleSpan covers, and 0 marks
     * any other character.
     */
    public ArrayList<Integer> getTextStyle(Spannable str) {
        boldlist.clear();
        for (int i = 0; i < str.toString().length(); i++) {
            StyleSpan[] ss = str
                    .getSpans(i, i + 1, StyleSpan.class);
            // After clear, the list length always equals i here, so add(i, 0) appends the default
            // before the bold check.
            boldlist.add(i, 0);
            for (StyleSpan s : ss) {
                if (s.getStyle() == Typeface.BOLD) {
                    boldlist.set(i, 1);
                }
            }


        }
        return boldlist;
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {

        this.endvalue = selEnd;

    }

    /**
     * Stores the toggle and at once applies the bold code to the current selection, or to all text
     * for a caret. Whether text gets bolded depends on the button's selected state at that moment.
     */
    public void setBoldToggleButton(ImageView _button) {
        this.boldToggle = _button;
        this.toggleStyle(STYLE_BOLD);
    }

    /**
     * siz drives the loop, so styl must be at least as long as siz, and neither list may run past
     * the end of ss. Each index gets its own one-character size span, plus a bold span when its
     * style entry is 1.
     */
    public void setTextView(Spannable ss, ArrayList<Integer> styl,
                            ArrayList<Integer> siz) {
        for (int idx = 0; idx < siz.size(); idx++) {
            int size = siz.get(idx);
            int style = styl.get(idx);
            ss.setSpan(new AbsoluteSizeSpan(size), idx, idx + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (style == 1) {
                ss.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + 1,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            }

        }

    }

    /**
     * beforeTextChanged records the inserted range in startposition and aftersize;
     * afterTextChanged then bolds or unbolds that range, based on boldToggle and the bold span
     * before the cursor.
     */
    private class DWTextWatcher implements TextWatcher {
        int aftersize;

        /**
         * True after an edit that inserted text; the inserted range is startposition to
         * startposition plus aftersize.
         */
        boolean addtext;

        int startposition;

        DWTextWatcher() {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Reads the cursor from the view's own text; a negative value is treated as 0, which
            // skips all bold handling.
            int start = Selection.getSelectionStart(getText());
            if (start < 0) {
                start = 0;
            }

            if (start > 0) {

                // Looks only at the character just before the cursor, keeping the last bold span
                // that covers it.
                StyleSpan[] ss = s.getSpans(start - 1, start, StyleSpan.class);
                StyleSpan find = null;

                for (int i = 0; i < ss.length; i++) {
                    StyleSpan cur = ss[i];
                    if (cur instanceof StyleSpan) {
                        StyleSpan sp = cur;
                        if (sp.getStyle() == Typeface.BOLD) {
                            find = cur;
                        }
                    }
                }
                if (boldToggle != null) {
                    // With bold on but no bold before the cursor, the inserted range is made bold.
                    if (boldToggle.isSelected() && find == null) {

                        if (addtext) {

                            s.setSpan(new StyleSpan(Typeface.BOLD),
                                    startposition, startposition + aftersize,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                    } else if (!boldToggle.isSelected() && find != null) {
                        // With bold off but bold before the cursor, that span is split around the
                        // new text. Example: one character typed at 5 inside bold 0..11 leaves the
                        // cursor at 6, so bold returns on 0..5 and 6..11 while the character at 5
                        // stays plain.
                        if (addtext) {
                            int temstart = s.getSpanStart(find);
                            int temend = s.getSpanEnd(find);
                            s.removeSpan(find);

                            if (temstart <= start - 1) {
                                if (temstart < startposition) {
                                    s.setSpan(new StyleSpan(Typeface.BOLD),
                                            temstart, startposition,
                                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                } else {
                                    s.setSpan(new StyleSpan(Typeface.BOLD),
                                            temstart, start,
                                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                            }
                            if (temend > start) {

                                s.setSpan(new StyleSpan(Typeface.BOLD), start,
                                        temend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                        }
                    }
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

            // Any edit that adds text, including a replacement, records the added range.
            if (after != 0) {
                aftersize = after;
                startposition = start;
                addtext = true;

            }
            // A pure deletion clears addtext, except a deletion of two or more characters from
            // index 0, which leaves the previous value.
            if (count != 0 && after == 0) {

                if (start == 0 && count != 1) {

                } else {
                    addtext = false;
                }

            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

    }

    public void seteditsize(int _size) {
        this.editsize = _size;

    }

}
