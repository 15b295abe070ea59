/*
 * Decides whether a select question may be rendered inline by combining four checks: screen size,
 * filtering, option count and label length. All four must pass, and the count and label thresholds
 * differ between tablets and phones as reported by Utils.isTablet.
 */
package group.cottrell.android.forms.presentation.util;

import android.content.Context;
import android.content.res.Configuration;

import group.cottrell.android.forms.data.answers.SelectAnswer;
import group.cottrell.android.forms.data.expressions.Expression;
import group.cottrell.android.forms.data.questions.SelectQuestion;
import group.cottrell.android.forms.util.Utils;

public class InlineSelectConditionsEvaluator {

    private static final int MAX_TABLET_INLINE_LABEL_CHARACTER_COUNT = 26;
    private static final int MAX_TABLET_OPTIONS_COUNT = 12;

    private static final int MAX_PHONE_INLINE_LABEL_CHARACTER_COUNT = 18;
    private static final int MAX_PHONE_OPTIONS_COUNT = 6;

    public static boolean shouldInlineSelectShow(SelectAnswer answer, Context ctx){
        // Short-circuit order puts the cheap screen check first and the per-label scan last.
        // Example: on a phone, 5 options with one 19-character label pass the count limit of 6 but
        // fail the 18-character label limit, so the result is false.
        return checkIfScreenSizeOptimum(ctx) &&
                !checkIfQuestionFilterable(answer) &&
                checkIfOptionCountIsValid(answer, ctx) &&
                !checkIfSelectOptionsContainLengthyLabels(ctx, answer);
    }

    private static boolean checkIfScreenSizeOptimum(Context ctx){
        // Only the SMALL screen-size bucket is excluded; normal, large, xlarge and undefined sizes
        // all pass.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    private static boolean checkIfQuestionFilterable(SelectAnswer answer){
        // A question counts as filterable whenever it yields any filter expression at all.
        Expression optionsFilterExpression = answer.buildFilterExpression();
        return optionsFilterExpression != null;
    }

    private static boolean checkIfSelectOptionsContainLengthyLabels(Context ctx, SelectAnswer answer){
        SelectQuestion question = answer.getQuestion();
        int itemCount = question.getItemCount();
        boolean result = false;

        int i =0;
        // Stops at the first label over the limit. With zero items nothing is scanned and the
        // result stays false.
        for(; i < itemCount; i++){
            if (answer.getQuestion().getItemLabel(i).length() > getMaxCharacterCount(ctx)){
                result = true;
                break;
            }
        }
        return result;
    }

    private static int getMaxCharacterCount(Context ctx){
        return Utils.isTablet(ctx) ? MAX_TABLET_INLINE_LABEL_CHARACTER_COUNT : MAX_PHONE_INLINE_LABEL_CHARACTER_COUNT;
    }

    private static boolean checkIfOptionCountIsValid(SelectAnswer answer, Context ctx){
        SelectQuestion question = answer.getQuestion();
        int itemCount = question.getItemCount();
        // Limits are inclusive: a phone allows up to 6 options and a tablet up to 12.
        return Utils.isTablet(ctx) ? itemCount <= MAX_TABLET_OPTIONS_COUNT : itemCount <= MAX_PHONE_OPTIONS_COUNT;
    }
}
