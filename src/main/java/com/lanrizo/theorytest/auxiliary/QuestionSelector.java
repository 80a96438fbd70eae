package com.lanrizo.theorytest.auxiliary;

import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.questions.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the personal trainer's questions from the unlocked categories: those never attempted
 * first, in random order, then the attempted ones from the weakest result (lowest
 * last_correct_attempts) up.
 */
public class QuestionSelector {

    public static List<Question> loadQuestions(TheoryDatabase database) {
        List<Question> questions = new ArrayList<>(database.getUnattemptedQuestions());
        questions.addAll(database.getAttemptedQuestionsSorted());
        return questions;
    }
}
