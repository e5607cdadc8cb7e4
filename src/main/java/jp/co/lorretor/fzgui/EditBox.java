/*
 * Shows a full-screen, half-transparent dialog that collects text and passes it to native code
 * through GuiManager.onEndInputText. The constructor decodes the option bits and the line and
 * length limits. onCreate builds the views in code and maps the mode and flag codes onto Android
 * input types and an IME action. After 200 ms it focuses the field and opens the soft keyboard.
 * Confirming with the button or the keyboard's Done action runs execute, which checks and reflows
 * the text and reports it with result 1. Cancelling reports an empty string with result -1.
 */
package jp.co.lorretor.fzgui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditBox extends Dialog {
    /** オプション属性 */
    private final static int OPT_ATTR_INITSTR_SELECTED = 0x00000001;
    private final static int OPT_ATTR_ENTERKEY_ACITON_DONE = 0x00000002;
    private final static int OPT_ATTR_ASCII_MODE = 0x00000004;
    private final static int OPT_ATTR_PERSON_NAME = 0x00000008;
    private final static int OPT_ATTR_PASSWORD = 0x00000010;
    private final static int OPT_ATTR_EMAIL = 0x00000020;
    /** 入力モードタイプ */
    private final int kEditBoxInputModeAny = 0;
    /**
     * Codes for mInputMode, matched in onCreate; a value outside these leaves mInputModeContraints
     * at 0, so only the flag bits reach setInputType.
     */
    private final int kEditBoxInputModeEmailAddr = 1;
    private final int kEditBoxInputModeNumeric = 2;
    private final int kEditBoxInputModePhoneNumber = 3;
    private final int kEditBoxInputModeUrl = 4;
    private final int kEditBoxInputModeDecimal = 5;
    private final int kEditBoxInputModeSingleLine = 6;

    /** 入力フラグタイプ */
    private final int kEditBoxInputFlagPassword = 0;
    /**
     * Codes for mInputFlag; 0 selects the password variation, and any unlisted value leaves
     * mInputFlagConstraints at 0.
     */
    private final int kEditBoxInputFlagSensitive = 1;
    private final int kEditBoxInputFlagInitialCapsWord = 2;
    private final int kEditBoxInputFlagInitialCapsSentence = 3;
    private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;

    /** 入力リターンタイプ */
    private final int kKeyboardReturnTypeDefault = 0;
    /**
     * Codes for mReturnType; the constructor picks Done when the OPT_ATTR_ENTERKEY_ACITON_DONE bit
     * is set and Default otherwise.
     */
    private final int kKeyboardReturnTypeDone = 1;
    private final int kKeyboardReturnTypeSend = 2;
    private final int kKeyboardReturnTypeSearch = 3;
    private final int kKeyboardReturnTypeGo = 4;


    private final String mTitle;
    private final String mMessage;
    private final int mInputMode;
    private final int mInputFlag;
    private final int mReturnType;
    private final int mMaxLength;
    private final int mMaxLineCount;
    private final boolean mAsciiMode;
    private final boolean mPersonName;
    private final String mDecideString;
    private final String mCancelString;
    /**
     * Input-type bits built in onCreate and ORed together when passed to setInputType.
     */
    private int mInputFlagConstraints;
    private int mInputModeContraints;
    private boolean mIsInitStrSelected;

    private TextView mTextViewTitle;
    private EditText mInputEditText;
    private Button mCancelButton;
    private Button mDecideButton;
    private boolean mIsMultiline;


    public EditBox(Context context, String pTitle, String pMessage, String pDecideString,
                    String pCancelString, int inputMode, int inputFlag, int returnType,
                    int maxLength, int maxLineCount, int optionAttr) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        mTitle = pTitle;
        mMessage = pMessage;

        mInputMode = inputMode;
        mInputFlag = inputFlag;

        // Total characters allowed: per-line length times line count, plus one newline per extra
        // line. For example, maxLength 10 and 3 lines give 10*3+2 = 32. A single line allows just
        // maxLength, and a result of 0 disables the length filter.
        mMaxLength = maxLength * maxLineCount + (maxLineCount > 1 ? maxLineCount - 1 : 0);
        mMaxLineCount = maxLineCount;

        mReturnType = (optionAttr & OPT_ATTR_ENTERKEY_ACITON_DONE) != 0
                ? kKeyboardReturnTypeDone
                : kKeyboardReturnTypeDefault;
        mAsciiMode = (optionAttr & OPT_ATTR_ASCII_MODE) != 0;
        mPersonName = (optionAttr & OPT_ATTR_PERSON_NAME) != 0;
        mDecideString = pDecideString;
        mCancelString = pCancelString;

        mIsInitStrSelected = (optionAttr & OPT_ATTR_INITSTR_SELECTED) != 0;
    }

    // 内部キーボードを出現させるためのメソッド
    private void openKeyboard() {
        // Asks the input method to show its keyboard for the edit field; called from the delayed
        // runnable once the field has focus.
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mInputEditText, 0);
    }

    // 内部キーボードを閉じるためのメソッド
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard by the field's window token; every dismiss path calls this first.
        imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
    }

    // dipをピクセル数に変換するメソッド
    private int convertDipsToPixels(float dips) {
        // Scales by the display density and rounds; for example, 10 dp at density 2.0 gives 20 px.
        float pixels = getContext().getResources().getDisplayMetrics().density * dips;
        return Math.round(pixels);
    }
    /**
     * Submits the field's text after native onCutEmoji strips emoji. On success it reports result
     * 1, hides the keyboard and dismisses. Otherwise it resets the field to the initial message
     * and stays open.
     */
    private void execute() {
        String text = GuiManager.onCutEmoji(mInputEditText.getText().toString());
        if (mMaxLineCount > 1) {
            // String.split drops trailing empty strings, so trailing blank lines do not count
            // toward this limit.
            if (text.split("\n").length > mMaxLineCount) {
                // 改行数超えたらリターンさせない
                mInputEditText.setText(mMessage);
            } else {
                String inputText = "";
                // Per-line width recovered from mMaxLength; in the earlier example, 32 / 3 = 10.
                int columnCount = mMaxLength / mMaxLineCount;
                int lineBreakCount = 1;
                int count = 0;
                // Reflows the text so no line exceeds columnCount: count tracks characters on the
                // current line and lineBreakCount the lines used so far. For example, with 3
                // columns and 2 lines, "abcdefg" becomes "abc" and "def": a newline is inserted
                // before 'd', and at 'g' no line is left, so the loop stops.
                for (int i = 0; i < text.length(); ++i) {
                    String key = String.valueOf(text.charAt(i));
                    if (text.charAt(i) == '\n') {
                        if (lineBreakCount >= mMaxLineCount) break;
                        ++lineBreakCount;
                        // Set to -1 so the increment below leaves count at 0 once the newline
                        // itself is appended; a newline past the line limit ends the loop and is
                        // dropped.
                        count = -1;
                    }
                    // A full line gets a newline inserted before this character; when no line
                    // remains, the rest of the text is cut off.
                    if (count >= columnCount) {
                        if (lineBreakCount >= mMaxLineCount) break;
                        ++lineBreakCount;
                        inputText += "\n";
                        count = 0;
                    }

                    ++count;
                    inputText += key;
                }
                // 改行数そのまま
                GuiManager.onEndInputText(inputText, 1);
                closeKeyboard();
                this.dismiss();
            }
        } else {
            // Accepted only if something is left after removing ASCII and full-width spaces;
            // whitespace-only input resets the field.
            if (text.length() > 0 && text.replaceAll(" ", "")
                    .replaceAll("　", "")
                    .length() > 0) {
                // 空でなければ返す
                GuiManager.onEndInputText(text, 1);
                closeKeyboard();
                this.dismiss();
            } else {
                mInputEditText.setText(mMessage);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Half-transparent black background (ARGB alpha 0x80) over the translucent full-screen
        // theme.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));

        // LinearLayoutを生成
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        mTextViewTitle = new TextView(getContext());

        // TextViewの設定
        LinearLayout.LayoutParams textViewTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewTitleParams.leftMargin = convertDipsToPixels(10);
        textViewTitleParams.rightMargin = convertDipsToPixels(10);

        mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        // LinearLayoutにTextViewを追加
        layout.addView(mTextViewTitle, textViewTitleParams);

        mInputEditText = new EditText(getContext());

        // 編集だけ上に固定ｗ
        mInputEditText.setGravity(Gravity.TOP);
        // EditTextの設定
        LinearLayout.LayoutParams editViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        editViewParams.leftMargin = convertDipsToPixels(10);
        editViewParams.rightMargin = convertDipsToPixels(10);

        // LinearLayoutにEditViewを追加
        layout.addView(mInputEditText, editViewParams);

        LinearLayout layout_h = new LinearLayout(getContext());
        layout_h.setOrientation(LinearLayout.HORIZONTAL);

        mCancelButton = new Button(getContext());
        mCancelButton.setText(mCancelString);
        // Cancel clears the field before reporting, so native code receives an empty string with
        // result -1.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputEditText.setText("");
                closeKeyboard();
                EditBox.this.dismiss();
                GuiManager.onEndInputText(mInputEditText.getText().toString(), -1);
            }
        });

        // Weight 1 on both buttons splits the row width evenly between them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = convertDipsToPixels(10);
        params.rightMargin = convertDipsToPixels(10);
        layout_h.addView(mCancelButton, params);

        mDecideButton = new Button(getContext());
        mDecideButton.setText(mDecideString);
        mDecideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                execute();
            }
        });

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = convertDipsToPixels(10);
        params.rightMargin = convertDipsToPixels(10);
        layout_h.addView(mDecideButton, params);

        layout.addView(layout_h);

        setContentView(layout, layoutParams);

        //ステータスバーを消す
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mTextViewTitle.setText(mTitle);
        mInputEditText.setText(mMessage);


        // Turns off the input method's full-screen extract editor.
        int currentActionOption = mInputEditText.getImeOptions();
        mInputEditText.setImeOptions(currentActionOption | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Re-read so that each IME action set below keeps the no-extract flag.
        currentActionOption = mInputEditText.getImeOptions();
        // Maps the mode code to an input class and variation; for example, Decimal gives the
        // number class with the signed and decimal flags.
        switch (mInputMode) {
            case kEditBoxInputModeAny:
                // 全キー
                mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case kEditBoxInputModeEmailAddr:
                // メールアドレス
                mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case kEditBoxInputModeNumeric:
                // 数値
                mInputModeContraints = InputType.TYPE_CLASS_NUMBER;
                //符号つき数値
                mInputModeContraints |= InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case kEditBoxInputModePhoneNumber:
                // 電話
                mInputModeContraints = InputType.TYPE_CLASS_PHONE;
                break;
            case kEditBoxInputModeUrl:
                // URL
                mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case kEditBoxInputModeDecimal:
                // 小数
                mInputModeContraints = InputType.TYPE_CLASS_NUMBER;
                //符号つき数値
                mInputModeContraints |= InputType.TYPE_NUMBER_FLAG_SIGNED;
                //符号つき小数
                mInputModeContraints |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case kEditBoxInputModeSingleLine:
                // 一行
                mInputModeContraints = InputType.TYPE_CLASS_TEXT;
                break;
            default:
                break;
        }
        if (mIsMultiline)
        {
            // 有効な場合、結合
            mInputModeContraints |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        if (mAsciiMode)
        {
            mInputModeContraints |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            // IMEの入力言語をASCIIモードにする
        }

        if(mPersonName){
            // Clears any variation the mode set and puts person-name in its place, so this option
            // replaces the email or URL variation.
            mInputModeContraints = (mInputModeContraints & ~InputType.TYPE_MASK_VARIATION) | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        }



        // Password picks the numeric password variant when the chosen class is number, otherwise
        // text password; the result is ORed with the mode bits at setInputType.
        switch (mInputFlag) {
            case kEditBoxInputFlagPassword:
                // パスワード等
                mInputFlagConstraints = (mInputModeContraints & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                        ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case kEditBoxInputFlagSensitive:
                // 変換禁止入力
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
            case kEditBoxInputFlagInitialCapsWord:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case kEditBoxInputFlagInitialCapsSentence:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case kEditBoxInputFlagInitialCapsAllCharacters:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
            default:
                break;
        }

        mInputEditText.setInputType(mInputModeContraints | mInputFlagConstraints);

        // Sets the IME action while keeping the flags read above; the listener at the end of
        // onCreate reacts only to Done.
        switch(mReturnType){
            case kKeyboardReturnTypeDefault:
                mInputEditText.setImeOptions(currentActionOption | EditorInfo.IME_ACTION_NONE);
                break;
            case kKeyboardReturnTypeDone:
                mInputEditText.setImeOptions(currentActionOption | EditorInfo.IME_ACTION_DONE);
                break;
            case kKeyboardReturnTypeSend:
                mInputEditText.setImeOptions(currentActionOption | EditorInfo.IME_ACTION_SEND);
                break;
            case kKeyboardReturnTypeSearch:
                mInputEditText.setImeOptions(currentActionOption | EditorInfo.IME_ACTION_SEARCH);
                break;
            case kKeyboardReturnTypeGo:
                mInputEditText.setImeOptions(currentActionOption | EditorInfo.IME_ACTION_GO);
                break;
            default:
                mInputEditText.setImeOptions(currentActionOption | EditorInfo.IME_ACTION_NONE);
                break;

        }

        // Caps the field at mMaxLength characters, which counts the newline separators added in
        // the constructor.
        if(mMaxLength>0) mInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});

        // フォーカスを直接可能にする
        Handler handler = new Handler();
        // Runs 200 ms later on the looper of the thread that created this Handler. It puts the
        // cursor at the end, applies the multi-line settings after the input type set above,
        // optionally selects all, then opens the keyboard.
        handler.postDelayed(new Runnable() {
            public void run() {
                mInputEditText.requestFocus();


                mInputEditText.setSelection(mInputEditText.length());
                // Multi-line input and a fixed height of mMaxLineCount lines apply only when more
                // than one line is allowed.
                if (mMaxLineCount > 1) {
                    // 行数指定がある場合のみ改行あり
                    mInputEditText.setInputType(mInputEditText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    mInputEditText.setSingleLine(false);
                    mInputEditText.setVerticalScrollBarEnabled(true);
                    mInputEditText.setMinLines(mMaxLineCount);
                    mInputEditText.setMaxLines(mMaxLineCount);
                }
                // Selecting all here replaces the cursor placement made just above.
                if (mIsInitStrSelected) mInputEditText.selectAll();

                // キーボードを出現させる
                openKeyboard();

            }
        }, 200);

        // Actionボタン押下時の処理
        mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Only Done submits; returning false for other actions leaves them to the default
            // handling.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        execute();
                        return true;
                    default:
                        break;
                }


                return false;
            }
        });
    }

    /**
     * Creates and shows the dialog on the calling thread, which the overload below makes the UI
     * thread. setCancelable(false) keeps the back key from closing it, so a result comes only from
     * the buttons or Done.
     */
    public static void showEditBox(final Activity activity, final String pTitle,
                                   final String pMessage, final String pDecideString,
                                   final String pCancelString, final int pInputMode,
                                   final int pInputFlag, final int pReturnType, final int pMaxLength,
                                   final int pMaxLine,
                                   final int optionAttr) {
        EditBox dialog = new EditBox(activity, pTitle, pMessage, pDecideString, pCancelString,
                pInputMode, pInputFlag, pReturnType, pMaxLength, pMaxLine, optionAttr);
        dialog.setCancelable(false);
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    /**
     * Can be called from any thread. If GuiManager holds no activity, nothing is shown and no
     * result is reported. Otherwise creation is posted with runOnUiThread.
     */
    public static void showEditBox(final String pTitle, final String pMessage,
                                   final String pDecideString,
                                   final String pCancelString, final int pInputMode,
                                   final int pInputFlag, final int pReturnType, final int pMaxLength,
                                   final int pMaxLine,
                                   final int optionAttr) {
        Activity activity = GuiManager.getActivity();
        if (activity != null) {
            ((Activity) GuiManager.getActivityClass().cast(activity)).runOnUiThread(new Runnable() {
                public void run() {
                    // The activity is read again when the runnable runs, so it uses whichever
                    // activity is registered at that moment.
                    Activity activity = (Activity) GuiManager.getActivityClass().cast(GuiManager.getActivity());
                    EditBox.showEditBox(activity, pTitle, pMessage, pDecideString, pCancelString,
                            pInputMode,
                            pInputFlag, pReturnType, pMaxLength, pMaxLine, optionAttr);
                }
            });
        }
    }

}
