/*
 * Builds the fixed catalogue of ten case studies, each a scenario text plus five questions, in the
 * order cs1AB to cs10AB. One SharedPreferences file is opened per call and handed to every
 * Question, whose constructor looks up that question's saved score, so each call reflects the
 * latest stored results. The integer argument only decides which entries come back with the
 * selected flag set, and the start screen treats that flag as a lock. Every call builds a new list
 * and new objects; nothing is cached between calls.
 */
package com.lanrizo.theorytest.case_studies;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state; the whole catalogue is rebuilt from literals on each load.
 */
public class CaseStudyRepository {
    /**
     * Returns ten CaseStudy objects in catalogue order, and entry N (counting from 1) is flagged
     * when addedCategoryCount is less than N. A negative count or 0 flags all ten, and any count
     * of 10 or more flags none. The context is used only to open the preferences file, so it must
     * be non-null.
     */
    public static List<CaseStudy> loadCaseStudies(Context context, int addedCategoryCount){
        //case studies beyond the given count are marked as locked
        SharedPreferences preferences = context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);
        // Position in this list matters: each entry's threshold is tied to its place, so entries
        // must be appended in the same order as their thresholds.
        List<CaseStudy> caseStudies = new ArrayList<>();
        // One variable is reused for every entry, but each block starts with a new instance, so
        // entries already added to the list are not overwritten.
        CaseStudy caseStudy = new CaseStudy();
        // The code is what the start screen stores as a checked id and matches against when
        // building the chosen list, so it has to stay unique across the ten entries.
        caseStudy.setCode("cs1AB");
        // Paragraphs in the scenario text are separated by a blank line made of two newline
        // characters.
        caseStudy.setDescription("You decide to visit your friend, who lives about 20 miles away.\n\n" +
                "The journey will take you on various roads, including country lanes and A-roads.\n\n" +
                "You've been before, so you think you know the way. You also have a mobile phone with you, so you'll be able to ring for directions if you get lost.\n\n" +
                "During the journey, you go the wrong way and need to turn round. Later on, you decide to ring your friend to make sure you're still travelling in the right direction.");

        // The initial capacity matches the five questions added; the list still grows if more are
        // added.
        List<Question> questions = new ArrayList<>(5);
        // Each Question gets its code, its prompt and, through the shared preferences, its stored
        // score at construction time. The code is also the key CaseStudy.findQuestion searches by.
        questions.add(new Question(preferences, "AB2001", "To turn round after going the wrong way, you decide to make a U-turn in the road. What should you do before starting a U-turn?"));
        questions.add(new Question(preferences, "AB2003", "What should you do as you approach this bridge on your journey?"));
        questions.add(new Question(preferences, "AB2008", "During your journey, your friend rings you. What should you do?"));
        questions.add(new Question(preferences, "AB2602", "You see a horse rider in the left-hand lane approaching a roundabout. Where should you expect the rider to go?"));
        questions.add(new Question(preferences, "AB2007", "You see this curved arrow on the road. What does it mean?"));

        // setQuestions keeps this exact list object rather than copying it, which is why a new
        // list is created for every case study instead of clearing and reusing one.
        caseStudy.setQuestions(questions);
        // With addedCategoryCount 0 this condition holds and the first entry is flagged; any count
        // of 1 or more leaves it clear.
        if (addedCategoryCount < 1){
            caseStudy.setSelected(true);
        }
        // Appended as index 0 once its questions and flag are set.
        caseStudies.add(caseStudy);

        caseStudy = new CaseStudy();
        caseStudy.setCode("cs2AB");
        caseStudy.setDescription("You are travelling to your friend's wedding. The ceremony will take place in a church located 15 miles away from your city.\n\n" +
                "To get there, you'll need to travel on city roads and country lanes.\n\n" +
                "You've been to this church before, and you know the road well.\n\n" +
                "Unfortunately, due to heavy traffic, you risk arriving late.");

        // Reassigned to a new list because the previous one now belongs to cs1AB.
        questions = new ArrayList<>(5);
        questions.add(new Question(preferences, "AB2015", "As you travel through the city, you stop at a pedestrian crossing. However, people standing there are slow to react and do not start to cross the street. Why should you never wave people across in such a situation?"));
        questions.add(new Question(preferences, "AB2699", "You've just driven out of the city. The conditions are good and dry.  When should you use the 'two-second rule'?"));
        questions.add(new Question(preferences, "AB2023", "You encounter this vehicle. Why is it unwise to follow it too closely?"));
        questions.add(new Question(preferences, "AB2031", "You're travelling along a country road at the legal speed limit. An ambulance comes up quickly behind you. It is showing flashing blue lights. What should you do?"));
        questions.add(new Question(preferences, "AB2025", "Near the end of your journey, it starts to rain. Several minutes later you approach a vehicle travelling at a slower speed. The road is twisty, and it is impossible to overtake. What's the minimum time gap you should leave when following this vehicle?"));

        caseStudy.setQuestions(questions);
        // Worked example: with addedCategoryCount 1, 1 < 2 holds, so cs1AB stays clear while this
        // entry and all later ones are flagged.
        if (addedCategoryCount < 2){
            caseStudy.setSelected(true);
        }
        caseStudies.add(caseStudy);

        caseStudy = new CaseStudy();
        // The index in each code matches the entry's position plus one, and therefore its
        // threshold below.
        caseStudy.setCode("cs3AB");
        caseStudy.setDescription("You get a new job position which involves lots of travelling to meet with potential customers. Today you need to visit a client whose office is 30 miles away from you. You can arrive at any point during regular working hours for a meeting.");

        questions = new ArrayList<>(5);
        questions.add(new Question(preferences, "AB2802", "Why is it a good idea to avoid travelling to your client at busy times?"));
        questions.add(new Question(preferences, "AB2818", "How should you plan for the journey?"));
        questions.add(new Question(preferences, "AB2798", "Before starting your journey, you decide to plan your route. How can you do this?"));
        questions.add(new Question(preferences, "AB2813", "Once you've planned your route, why should you also plan an alternative route?"));
        questions.add(new Question(preferences, "AB2710", "As you start your journey, you notice that you need to top up your battery. What level should you fill it to?"));

        caseStudy.setQuestions(questions);
        // With a count of 3 this test fails (3 < 3 is false), so cs1AB to cs3AB are clear and
        // flagging starts at cs4AB.
        if (addedCategoryCount < 3){
            caseStudy.setSelected(true);
        }
        caseStudies.add(caseStudy);

        caseStudy = new CaseStudy();
        caseStudy.setCode("cs4AB");
        // The text is stored exactly as given; setDescription does not trim or reformat it.
        caseStudy.setDescription("You are visiting a family member who lives 200 miles away. The weather should be warm during the day, but you are likely to encounter some rain during your journey.\n\n" +
                "You decide to leave early in the morning to ensure that you do not arrive too late. At this time the temperature is quite low.");

        questions = new ArrayList<>(5);
        questions.add(new Question(preferences, "AB2942", "Due to a low temperature, fog is present. As you begin your journey, you turn your lights on. What else can you do to reduce the chances of being in a collision?"));
        questions.add(new Question(preferences, "AB2904", "40 miles into your journey it becomes sunny and the temperature increases. You are travelling at 50 mph on a dry surface, with good brakes and tyres. What's the typical braking distance under these circumstances?"));
        questions.add(new Question(preferences, "AB2740", "90 miles into your journey it starts to rain. You're following a vehicle at a safe distance, but another driver overtakes you and pulls into the gap you've left. How should you react?"));
        questions.add(new Question(preferences, "AB2639", "You see deep water ahead which you need to drive through. Once you pass it, what should you do to make sure your brakes are working properly?"));
        questions.add(new Question(preferences, "AB2911", "As you drive on a motorway, you encounter heavy traffic. A vehicle behind you is following too closely. How should you react?"));

        caseStudy.setQuestions(questions);
        // A count of 3 makes this the first flagged entry, since 3 < 4 holds.
        if (addedCategoryCount < 4){
            caseStudy.setSelected(true);
        }
        caseStudies.add(caseStudy);

        caseStudy = new CaseStudy();
        caseStudy.setCode("cs5AB");
        caseStudy.setDescription("You are visiting a friend who lives in a residential area a couple of miles away.\n\n" +
                "You know the road well, and there is no substantial traffic. However, during your journey, you may encounter many hazards typical for a residential area.");

        questions = new ArrayList<>(5);
        questions.add(new Question(preferences, "AB2099", "As you drive away from your home you approach this cyclist. What should you do?"));
        questions.add(new Question(preferences, "AB2651", "Later in your journey, you approach a crossroads with failed traffic lights. What should you do?"));
        questions.add(new Question(preferences, "AB2114", "You are forced to brake hard as another driver pulls out of a side road in front of you. What should you do?"));
        questions.add(new Question(preferences, "AB2716", "The driver in front of you has his right turn indicator turned on. However, he is not making any manoeuvres, and you suspect that he forgot to cancel it. What should you do?"));
        questions.add(new Question(preferences, "AB2719", "Your friend's house is at the end of this road. What hazard should you be aware of when travelling along this street?"));

        caseStudy.setQuestions(questions);
        // Same threshold pattern: this fifth entry is clear only when at least five categories
        // were counted.
        if (addedCategoryCount < 5){
            caseStudy.setSelected(true);
        }
        caseStudies.add(caseStudy);

        caseStudy = new CaseStudy();
        caseStudy.setCode("cs6AB");
        caseStudy.setDescription("You decide to go on a small road trip through nearby villages. You know the area well, and a mobile phone is with you, so you're not worried about getting lost.\n\n" +
                "Most of the time you travel along country rodes. They are not busy, but due to the presence of many manufacturing facilities in the area, there are a few long vehicles that you encounter along your route.");

        // Question codes within one case study are distinct here. findQuestion returns the first
        // match, so a duplicated code would hide the second question.
        questions = new ArrayList<>(5);
        questions.add(new Question(preferences, "AB2881", "You're following a long vehicle. Why is it more difficult to overtake it than a car?"));
        questions.add(new Question(preferences, "AB2184", "Why should you keep well back before overtaking a long vehicle?"));
        questions.add(new Question(preferences, "AB2568", "You keep well back while waiting to overtake a large vehicle. A car moves into the gap. What should you do?"));
        questions.add(new Question(preferences, "AB2181", "You're approaching a mini-roundabout. A long vehicle in front is signalling left but is positioned to the right. What should you do?"));
        questions.add(new Question(preferences, "AB2189", "A bus travelling in front of you pulls up at a bus stop. What should you do?"));

        caseStudy.setQuestions(questions);
        // A count of 6 or more clears this entry; a count of 5 flags it.
        if (addedCategoryCount < 6){
            caseStudy.setSelected(true);
        }
        caseStudies.add(caseStudy);

        // Each block follows the same four steps: a new instance, then code and description, then
        // five questions, then the threshold check before appending.
        caseStudy = new CaseStudy();
        caseStudy.setCode("cs7AB");
        caseStudy.setDescription("You have planned a road trip with your friend. You will be travelling from London to Lake District.\n\n" +
                "It is a 260 miles journey, and you'll spend most of this time on motorways.\n\n" +
                "Both of you have mobile phones with an active internet connection.\n\n" +
                "Unfortunately, in the middle of the journey, your vehicle breaks, which forces you to stop on a hard shoulder and seek the assistance of the emergency services.");

        questions = new ArrayList<>(5);
        questions.add(new Question(preferences, "AB2573", "Why is it important to make full use of the slip road as you join the motorway?"));
        questions.add(new Question(preferences, "AB2751", "What basic rule should you follow when using a motorway?"));
        questions.add(new Question(preferences, "AB2845", "What's a national speed limit for a car or motorcycle on a motorway?"));
        questions.add(new Question(preferences, "AB2232", "You break down on a motorway and need to call for help. Why may it be better to use an emergency roadside telephone rather than a mobile phone?"));
        questions.add(new Question(preferences, "AB2525", "In which direction should you walk to find the nearest emergency telephone?"));

        caseStudy.setQuestions(questions);
        // Seventh entry: with a count of 7 this test fails and the entry is clear, while cs8AB to
        // cs10AB stay flagged.
        if (addedCategoryCount < 7){
            caseStudy.setSelected(true);
        }
        caseStudies.add(caseStudy);

        caseStudy = new CaseStudy();
        caseStudy.setCode("cs8AB");
        caseStudy.setDescription("It is Saturday, and you are travelling with your friend to a restaurant which is located 50 miles away from you.\n\n" +
                "During your journey, you will travel along dual carriageways and country lanes. The route should not be tiring as there is not much traffic. However, several junctions are busy even on Saturday.");

        questions = new ArrayList<>(5);
        questions.add(new Question(preferences, "AB2615", "At the beginning of your journey, you travel through a residential area, and you meet an obstruction on your side of the road. What should you do?"));
        questions.add(new Question(preferences, "AB2884", "You approach a roundabout at which you need to go straight. How should you signal?"));
        questions.add(new Question(preferences, "AB2755", "You're turning right onto the dual carriageway, but the central reservation is very narrow. What should you do?"));
        questions.add(new Question(preferences, "AB2269", "You're travelling on a three-lane dual carriageway. What can the right-hand lane be used for?"));
        questions.add(new Question(preferences, "AB2272", "At a busy junction, you realise, at the last moment, that you're in the wrong lane. What should you do?"));

        caseStudy.setQuestions(questions);
        // Eighth entry threshold: a count of 8 leaves only cs9AB and cs10AB flagged.
        if (addedCategoryCount < 8){
            caseStudy.setSelected(true);
        }
        caseStudies.add(caseStudy);

        caseStudy = new CaseStudy();
        caseStudy.setCode("cs9AB");
        caseStudy.setDescription("You've just passed your theory test. Luckily, you are also able to afford a used car.\n\n" +
                "You are eager to start driving as soon as possible, but there are certain things you need to be aware of as a young driver.");

        questions = new ArrayList<>(5);
        questions.add(new Question(preferences, "AB2877", "Which document must you have to use a vehicle on the road legally?"));
        questions.add(new Question(preferences, "AB2682", "If you get six penalty points on your licence within the first two years, what will you have to do?"));
        questions.add(new Question(preferences, "AB2819", "If you are caught driving without insurance, what's the maximum fine which could apply?"));
        questions.add(new Question(preferences, "AB2878", "You need to renew your vehicle tax. Which of these do you need to apply for renewal?"));
        questions.add(new Question(preferences, "AB2436", "For how long is an MOT certificate normally valid?"));

        caseStudy.setQuestions(questions);
        // With a count of 9, only the last entry remains flagged once this one is cleared.
        if (addedCategoryCount < 9){
            caseStudy.setSelected(true);
        }
        caseStudies.add(caseStudy);

        caseStudy = new CaseStudy();
        // The two-digit index makes this code one character longer than the others; in the shown
        // code, codes are only ever compared as whole strings.
        caseStudy.setCode("cs10AB");
        caseStudy.setDescription("As you are travelling home from work, you are the first to arrive at an incident where people are severely injured. A car with several passengers collided with a motorcyclist.\n\n" +
                "The motorcyclist is lying on the road, and people in the car seem to have sustained injuries as well.");

        questions = new ArrayList<>(5);
        // Scores for these questions come from the same preferences file as all the others and are
        // keyed only by question code, so a code repeated in another case study would share the
        // same stored score.
        questions.add(new Question(preferences, "AB2914", "You've switched on your hazard warning lights and checked all engines are stopped. What else should you do?"));
        questions.add(new Question(preferences, "AB2945", "What is the first thing you need to do to help the motorcyclist?"));
        questions.add(new Question(preferences, "AB2879", "The traffic has stopped and presents no further danger to a motorcyclist, who is lying unconscious. What should you do now to help?"));
        questions.add(new Question(preferences, "AB2855", "One of the passengers in the car is bleeding heavily from a wound in their arm. Nothing is embedded in the wound. What could you do to help?"));
        questions.add(new Question(preferences, "AB2924", "A driver of the car is suffering from shock. What should you do?"));

        caseStudy.setQuestions(questions);
        // Last threshold: this entry is clear only when addedCategoryCount is 10 or more, the
        // point at which no entry in the list is flagged.
        if (addedCategoryCount < 10){
            caseStudy.setSelected(true);
        }
        caseStudies.add(caseStudy);

        // Always ten entries with five questions each, in a plain ArrayList that this method keeps
        // no reference to.
        return caseStudies;
    }
}
