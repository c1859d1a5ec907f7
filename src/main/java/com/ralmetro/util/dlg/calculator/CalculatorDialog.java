/*
 * Builds and runs a calculator dialog: the keypad grid sends each key press to handleButton, which
 * edits the input text, pushes operands and operators onto two parallel stacks, and evaluates one
 * binary operation as soon as a second operator arrives. Numbers are formatted and parsed with one
 * shared DecimalFormat, so input, stack text and memory all use its locale symbols. The setters
 * for listener, format, memory visibility and start value take effect at the next show, because
 * show builds a fresh dialog from those fields each time. With a result listener set, the dialog
 * gets OK and Cancel buttons, and OK reports the final value.
 */
package com.ralmetro.util.dlg.calculator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralmetro.util.R;
import com.ralmetro.util.dlg.calculator.KeypadAdapter.KeypadButton;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Stack;

public class CalculatorDialog {

    public interface OnCalculatorResultListener {

        public void onResult(double value);
    }


    protected OnCalculatorResultListener resultListener;

    protected Context context;

    protected Dialog dialog;
    protected View contentView;
    protected GridView buttonGrid;
    protected KeypadAdapter keypadAdapter;
    protected TextView inputView;
    protected TextView stackView;
    protected TextView memoryView;

    protected double accumulator = 0d;
    // Operands and operators used for evaluation
    protected Stack<String> entryStack = new Stack<String>();
    // Operands and operators as shown in the stack view
    protected Stack<String> expressionStack = new Stack<String>();
    /**
     * True right after an operator key, so the next digit replaces the shown intermediate result
     * and a further operator replaces the last one.
     */
    protected boolean operatorPressed = false;
    /**
     * True when the next digit or separator should start a new number instead of appending, e.g.
     * after = or a memory store.
     */
    protected boolean newEntry = true;
    /**
     * NaN marks cleared memory: the memory view is blank and MR does nothing.
     */
    protected double memory = 0d;

    protected DecimalFormat decimalFormat = null;


    protected boolean memoryVisible = true;
    protected double displayValue = 0d;


    public CalculatorDialog(Context context) {
        this.context = context;
        // Defaults to the default locale's number format; the cast assumes
        // NumberFormat.getInstance returns a DecimalFormat.
        decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
    }

    private void buildDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.calculator, null);
        buttonGrid = (GridView) contentView.findViewById(R.id.grdButtons);
        inputView = (TextView) contentView.findViewById(R.id.txtInput);
        stackView = (TextView) contentView.findViewById(R.id.txtStack);
        memoryView = (TextView) contentView.findViewById(R.id.txtMemory);
        // The keypad gets the decimal separator of the format current at build time.
        keypadAdapter = new KeypadAdapter(context, decimalFormat.getDecimalFormatSymbols().getDecimalSeparator(), memoryVisible);

        buttonGrid.setAdapter(keypadAdapter);
        keypadAdapter.setOnButtonClickListener(new ButtonClickListener(this));
        buttonGrid.setOnItemClickListener(new ItemClickListener(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(contentView);

        // OK and Cancel exist only with a listener, since PositiveClickListener calls it directly.
        if (resultListener != null) {
            builder.setPositiveButton(android.R.string.ok, new PositiveClickListener(this));
            builder.setNegativeButton(android.R.string.cancel, new NegativeClickListener(this));
        }

        // Each show starts the input from displayValue, formatted with the current format.
        inputView.setText(formatNumber(displayValue));

        memoryView.setVisibility(memoryVisible ? View.VISIBLE : View.GONE);

        dialog = builder.create();
    }

    public void setResultListener(OnCalculatorResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setDecimalFormat(DecimalFormat decimalFormat) {
        this.decimalFormat = decimalFormat;
    }


    public void show() {
        buildDialog();
        dialog.show();
    }

    public void setMemoryVisible(boolean memoryVisible) {
        this.memoryVisible = memoryVisible;
    }


    public double getValue() {
        // Parses the input text; yields NaN if it does not parse.
        return readInput();
    }


    public void setDisplayValue(double value) {
        displayValue = value;
    }


    /**
     * Applies one key press; key is the button label, which evaluate later compares against the
     * KeypadButton texts to pick the operation.
     */
    void handleButton(KeypadButton button) {

        String key = button.getText().toString();
        String inputStr = inputView.getText().toString();
        int inputLen = inputStr.length();


        switch (button) {

            case BACKSPACE:
                // Ignored right after an operator so the shown intermediate result is not edited;
                // "12" becomes "1", and "1" becomes "0".
                if (!operatorPressed) {
                    int len = inputLen - 1;
                    if (len < 1) inputView.setText("0");
                    else inputView.setText(inputStr.subSequence(0, len));
                }
                break;

            case SIGN:
                // "0" stays as is; "5" becomes "-5" and "-5" becomes "5".
                if (inputLen > 0 && !inputStr.equals("0")) {
                    if (inputStr.charAt(0) == '-') inputView.setText(inputStr.subSequence(1, inputLen));
                    else inputView.setText("-" + inputStr);
                }
                break;

            case CE:
                // Clears only the input; pending stacks and memory stay.
                inputView.setText("0");
                break;

            case CLEAR:
                inputView.setText("0");
                // Drops the pending expression but keeps memory.
                clearAll();
                operatorPressed = false;
                break;

            case DECIMAL_SEP:
                // Starting a number gives "0" plus the locale separator; otherwise the separator
                // is appended only if absent, so "3.1" stays unchanged.
                if (newEntry || operatorPressed) {
                    inputView.setText("0" + decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
                    newEntry = false;
                    operatorPressed = false;
                } else if (inputStr.indexOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator()) < 0) {
                    inputView.setText(inputView.getText().toString() + decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
                }
                break;

            case DIV:
            case MULTIPLY:
            case MINUS:
            case PLUS:
            case PERCENT:
                // A second operator in a row replaces the previous one
                if (operatorPressed) {
                    expressionStack.pop();
                    entryStack.pop();
                } else {
                    // Negative operands appear in parentheses in the stack view, e.g. -3 shows as
                    // (-3), while entryStack keeps the plain text for parsing.
                    if (inputStr.charAt(0) == '-') expressionStack.add("(" + inputStr + ")");
                    else expressionStack.add(inputStr);
                    entryStack.add(inputStr);
                }
                expressionStack.add(key);
                entryStack.add(key);

                updateStackView();

                // Succeeds only with operand, operator, operand, operator on entryStack: 2 + 3 *
                // gives entries [2,+,3,*], shows 5 and leaves [5,*].
                String result = evaluate(false);
                if (result != null) inputView.setText(result);
                // Set even when evaluation was refused, so the next digit starts a new operand.
                operatorPressed = true;
                break;

            case SQRT:
                // Uses the absolute value, so -9 gives 3; unparsable input yields NaN, which
                // formats to null and leaves the input unchanged.
                result = formatNumber(Math.sqrt(Math.abs(readInput())));
                if (result != null) inputView.setText(result);
                break;


            case RECIPROC:
                double value = readInput();
                // Zero is skipped; NaN input passes this check but 1/NaN formats to null, so the
                // input stays.
                if (value != 0) {
                    result = formatNumber(1 / value);
                    if (result != null) inputView.setText(result);
                }
                break;

            case CALCULATE:
                // Only acts with a pending operator; the current input becomes the right operand,
                // e.g. [5,*] plus "4" evaluates to 20. A refused division keeps the input shown.
                if (entryStack.size() != 0) {
                    entryStack.add(inputStr);
                    result = evaluate(true);
                    if (result != null) {
                        clearAll();
                        inputView.setText(result);
                        operatorPressed = false;
                        newEntry = true;
                    }
                }
                break;

            case M_ADD:
                value = readInput();
                if (!Double.isNaN(value)) {
                    // Cleared memory counts as 0 for M+ and M-.
                    if (Double.isNaN(memory)) {
                        memory = 0d;
                    }
                    memory = value + memory;
                    updateMemoryView();
                    // The next digit then starts a new number instead of appending to the stored
                    // one.
                    newEntry = true;
                }

                break;

            case M_REMOVE:
                value = readInput();
                if (!Double.isNaN(value)) {
                    if (Double.isNaN(memory)) {
                        memory = 0d;
                    }
                    memory = memory - value;
                    updateMemoryView();
                    newEntry = true;
                }

                break;

            case MR:
                // Leaves newEntry as it was, so a digit typed after MR may append to the recalled
                // value.
                if (!Double.isNaN(memory)) {
                    inputView.setText(formatNumber(memory));
                    updateMemoryView();
                }
                break;

            case MS:
                value = readInput();
                if (!Double.isNaN(value)) {
                    memory = value;
                    updateMemoryView();
                    newEntry = true;
                }

                break;

            case MC:
                memory = Double.NaN;
                updateMemoryView();
                break;

            default:

                // Non-digit keys not handled above are ignored.
                if (!Character.isDigit(key.charAt(0))) {
                    break;
                }

                // "12" then 3 gives "123"; "0", or any input right after an operator or at a new
                // entry, is replaced by the digit.
                if ((!inputStr.equals("0") && (operatorPressed != true && !newEntry))) {
                    inputView.append(key);
                    operatorPressed = false;
                } else {
                    inputView.setText(key);
                    operatorPressed = false;
                    newEntry = false;

                }
                break;
        }
    }


    /**
     * Input text and memory are left to the caller.
     */
    private void clearAll() {
        expressionStack.clear();
        entryStack.clear();
        stackView.setText("");
    }


    /**
     * Joins the expression entries with no separators, e.g. "8/(-2)+".
     */
    private void updateStackView() {
        Iterator<String> it;
        StringBuilder valueTxt = new StringBuilder();
        it = expressionStack.iterator();
        while (it.hasNext()) {
            valueTxt.append(it.next());
        }
        stackView.setText(valueTxt.toString());


    }


    // Evaluates "operand operator operand"; for an intermediate result the pending
    // operator is kept on the stack after the computed value.
    private String evaluate(boolean finalValue) {


        // Intermediate evaluation needs four entries and final needs three; anything else, like
        // [2,+] after the first operator, returns null with the stacks untouched.
        if ((finalValue != true && entryStack.size() != 4) || (finalValue == true && entryStack.size() != 3)) {
            return null;
        }

        String leftText = entryStack.get(0);
        String op = entryStack.get(1);
        String rightText = entryStack.get(2);
        String pendingOperator = null;

        if (!finalValue) {
            pendingOperator = entryStack.get(3);
        }

        // An unparsable operand gives NaN, so the result formats to null and the stacks are kept.
        double left = parseNumber(leftText);
        double right = parseNumber(rightText);
        double result = Double.NaN;


        if (op.equals(KeypadButton.DIV.getText())) {
            if (right == 0) {
                // Refused: the stacks go back to the first operand and the division, so another
                // divisor can follow.
                entryStack.setSize(2);
                // For an intermediate step the right operand and new operator are also cut from
                // the display, so "8/0+" becomes "8/"; a final step never added them to
                // expressionStack.
                if (!finalValue) expressionStack.setSize(expressionStack.size() - 2);
                updateStackView();
                return null;
            }
            result = left / right;
        } else if (op.equals(KeypadButton.MULTIPLY.getText())) {
            result = left * right;
        } else if (op.equals(KeypadButton.PLUS.getText())) {
            result = left + right;
        } else if (op.equals(KeypadButton.MINUS.getText())) {
            result = left - right;
        } else if (op.equals(KeypadButton.PERCENT.getText())) {
            // Percent of left, e.g. 200 % 15 gives 30.
            result = left * right / 100;
        }

        // An operator matching none of the branches leaves NaN and so returns null.
        String resultText = formatNumber(result);

        // On success an intermediate step leaves [result, pendingOperator] so the chain continues;
        // a final step empties the stack.
        if (resultText != null) {
            entryStack.clear();
            if (!finalValue) {
                entryStack.add(resultText);
                entryStack.add(pendingOperator);
            }

        }

        return resultText;

    }

    /**
     * Null for NaN tells callers to leave the input as is; infinities are not filtered and go to
     * DecimalFormat.
     */
    private String formatNumber(double number) {
        if (Double.isNaN(number)) {
            return null;
        } else return decimalFormat.format(number);
    }

    /**
     * Any parse failure yields NaN; DecimalFormat.parse reads a leading number, so "12abc" gives
     * 12.
     */
    private double parseNumber(String number) {
        double result = Double.NaN;
        try {
            result = decimalFormat.parse(number).doubleValue();
        } catch (Exception e) {
        }

        return result;
    }


    private double readInput() {
        return parseNumber(inputView.getText().toString());
    }


    /**
     * Blank when memory is cleared, otherwise "M = " plus the formatted value.
     */
    private void updateMemoryView() {
        if (Double.isNaN(memory)) {
            memoryView.setText("");
        } else {
            memoryView.setText("M = " + formatNumber(memory));
        }
    }


}
