/*
 * Walks every Answer of a RepeatAnswer group by group, as one flat sequence of group count times
 * answers per group. Both counts are fixed when the iterator is built, and the number of answers
 * per group is taken from the first group. next turns the running index into a group and a
 * position by dividing by that count.
 */
package group.cottrell.android.forms.data.answers;

import group.cottrell.android.forms.util.Utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class RepeatAnswerIterator implements Iterator<Answer> {

    private RepeatAnswer answer;
    private int answersInGroup;
    private int totalAnswers;
    private int index;

    RepeatAnswerIterator(RepeatAnswer answer) {
        Utils.assertTrue(answer != null);
        this.answer = answer;

        int groupCount = answer.childCount();
        // Each group is taken to have as many answers as group 0; with no groups the total is 0
        // and the division in next is never reached.
        answersInGroup = (groupCount == 0) ? 0 : answer.getChild(0).childCount();
        totalAnswers = groupCount * answersInGroup;
    }

    @Override
    public boolean hasNext() {
        return index < totalAnswers;
    }

    @Override
    public Answer next() {

        if (index >= totalAnswers) {
            throw new NoSuchElementException();
        } else {
            // With 3 answers per group, index 4 picks group 4/3 = 1 and answer 4%3 = 1. The index
            // is read for both parts and only then incremented.
            return (Answer) answer.getChild(index / answersInGroup).getChild(index++ % answersInGroup);
        }
    }

    @Override
    public void remove() {
        // Answers leave the repeat only through RepeatAnswer.deleteAnswer and clearAnswer, so
        // removal here is refused.
        throw new UnsupportedOperationException("RepeatAnswerIterator does not support answer removal");
    }
}
