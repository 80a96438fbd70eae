#!/usr/bin/env python3
"""Builds src/main/assets/databases/theory_database.db, the question bank TheoryDatabase opens.

Plain sample content written for this project: the categories, the questions generated from the
tables below (stopping distances, speed limits, sign shapes, short facts) and the 50 questions the
case studies name by code. Also writes a plain placeholder drawable for every image name used,
unless one exists already.

Run from the repository root:  python3 tools/build_theory_database.py
"""
import os
import random
import re
import sqlite3

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DB_PATH = os.path.join(ROOT, "src/main/assets/databases/theory_database.db")
DRAWABLE_DIR = os.path.join(ROOT, "src/main/res/drawable")
CASE_STUDY_SOURCE = os.path.join(ROOT, "src/main/java/com/lanrizo/theorytest/case_studies/CaseStudyRepository.java")

SCHEMA = """
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
CREATE TABLE questions (
    _id INTEGER PRIMARY KEY,
    accepted_id TEXT UNIQUE NOT NULL,
    image_name TEXT,
    question TEXT,
    explanation TEXT,
    primary_topic_index INTEGER DEFAULT -1,
    secondary_topic_index INTEGER DEFAULT -1,
    is_flagged INTEGER DEFAULT 0,
    flagged_time INTEGER DEFAULT 0,
    flagged_need_upload INTEGER DEFAULT 0,
    last_correct_attempts INTEGER DEFAULT 0);
CREATE TABLE answers (
    _id INTEGER PRIMARY KEY,
    accepted_id TEXT NOT NULL,
    answer TEXT,
    image_name TEXT,
    is_correct INTEGER DEFAULT 0);
CREATE INDEX answers_accepted_id ON answers(accepted_id);
CREATE TABLE primary_categories (
    _id INTEGER PRIMARY KEY,
    topic_index INTEGER,
    name TEXT,
    image TEXT,
    is_locked INTEGER DEFAULT 0);
CREATE TABLE test_logs (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    date INTEGER,
    duration INTEGER,
    is_mock INTEGER DEFAULT 0,
    result REAL,
    vehicle_index INTEGER,
    test_need_upload INTEGER DEFAULT 0);
CREATE TABLE questions_logs_v2 (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    accepted_id TEXT,
    answered_correctly INTEGER,
    date INTEGER);
CREATE TABLE owned_items (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    unique_id TEXT,
    user_id TEXT,
    owned_item_need_upload INTEGER DEFAULT 0);
"""

# (topic_index, name, image, locked); _id follows this order
CATEGORIES = [
    (0, "Alertness", "category_alertness", 0),
    (1, "Attitude", "category_attitude", 0),
    (2, "Safety and your vehicle", "category_vehicle_safety", 0),
    (3, "Safety margins", "category_safety_margins", 0),
    (4, "Hazard awareness", "category_hazards", 0),
    (5, "Vulnerable road users", "category_vulnerable_users", 0),
    (6, "Motorway rules", "category_motorways", 0),
    (7, "Rules of the road", "category_rules", 0),
    (8, "Road and traffic signs", "category_signs", 0),
    (9, "Documents", "category_documents", 0),
    (10, "Incidents and emergencies", "category_incidents", 0),
    (11, "Other types of vehicle", "category_other_vehicles", 1),
    (12, "Vehicle loading", "category_loading", 1),
]

# drawable name -> (shape, colour); shapes: oval, rectangle, triangle, triangle_down
SIGNS = {
    "sign_stop": ("octagon", "#C62828"),
    "sign_warning_triangle": ("triangle", "#E53935"),
    "sign_give_way": ("triangle_down", "#D84315"),
    "sign_prohibition_circle": ("oval", "#B71C1C"),
    "sign_mandatory_circle": ("oval", "#1565C0"),
    "sign_motorway_rectangle": ("rectangle", "#0D47A1"),
    "sign_primary_route_rectangle": ("rectangle", "#2E7D32"),
    "sign_tourist_rectangle": ("rectangle", "#6D4C41"),
}
SCENES = {
    "scene_humpback_bridge": ("rectangle", "#8D6E63"),
    "scene_gritter_lorry": ("rectangle", "#F9A825"),
    "marking_curved_arrow": ("rectangle", "#ECEFF1"),
    "scene_cyclist_ahead": ("oval", "#00897B"),
    "scene_parked_cars_street": ("rectangle", "#5E35B1"),
}
CATEGORY_COLOURS = ["#EF6C00", "#AD1457", "#00838F", "#558B2F", "#F57F17", "#6A1B9A", "#1E88E5",
                    "#43A047", "#C0CA33", "#3949AB", "#E64A19", "#546E7A", "#8E24AA"]

# The case studies' questions: code -> (topic, image, correct answers, wrong answers, explanation).
# Their question text is the case study's own wording, read from CaseStudyRepository.
CASE_STUDY_QUESTIONS = {
    "AB2001": (1, None, ["Check all around for other road users"], ["Sound the horn twice", "Switch on the hazard lights", "Select a high gear"], "A U-turn crosses every lane, so look all around before you start."),
    "AB2003": (4, "scene_humpback_bridge", ["Slow down and be ready for traffic you cannot yet see"], ["Speed up to clear the bridge quickly", "Move onto the right-hand side", "Sound the horn and keep your speed"], "A narrow bridge hides oncoming traffic until the last moment."),
    "AB2008": (0, None, ["Let it ring and call back once you have stopped safely"], ["Answer with a hands-free kit while driving fast", "Slow down and answer", "Pull onto the verge at once"], "A call takes your attention off the road, so stop somewhere safe first."),
    "AB2602": (5, None, ["In any direction, so give the rider plenty of room"], ["Only to the left", "Only straight on", "Onto the pavement"], "A rider in the left lane may still go round the roundabout; keep well back."),
    "AB2007": (8, "marking_curved_arrow", ["Move back to the left, as the road ahead narrows or an overtaking section ends"], ["You may overtake now", "Turn left at the next junction", "The road ahead is one way"], "A curved arrow tells you to return to your side of the road."),
    "AB2015": (1, None, ["Someone else may be coming whom you cannot see"], ["It is illegal to stop at a crossing", "Pedestrians have no right of way", "It wastes fuel"], "Waving people across can lead them into the path of other traffic."),
    "AB2699": (3, None, ["To keep a safe gap from the vehicle in front on dry roads"], ["Only when parking", "Only on motorways at night", "When joining a roundabout"], "Two seconds behind the vehicle in front is the minimum on a dry road."),
    "AB2023": (6, "scene_gritter_lorry", ["Its spreading grit or salt may damage your vehicle"], ["It always drives too fast", "It cannot use its brakes", "It has no rear lights"], "Stay well back from a gritter so the grit does not hit your vehicle."),
    "AB2031": (5, None, ["Pull over safely when you can and let it pass"], ["Brake hard at once", "Speed up to stay ahead", "Stop in the middle of the road"], "Help an emergency vehicle through without putting others at risk."),
    "AB2025": (3, None, ["Four seconds"], ["One second", "Two seconds", "Half a second"], "On a wet road double the two-second gap."),
    "AB2802": (0, None, ["Your journey is likely to take less time and be less stressful"], ["Fuel is cheaper then", "Speed limits are higher", "You need no lights"], "Quiet times mean fewer hold-ups."),
    "AB2818": (0, None, ["Check the route and the weather before you set off", "Allow time for rest stops"], ["Plan to drive without breaks", "Rely only on guessing the way"], "A planned route with breaks keeps you alert."),
    "AB2798": (0, None, ["Look at a map or a route planner"], ["Ask other drivers at the traffic lights", "Follow the car in front", "Guess as you go"], "Planning ahead avoids last-minute decisions."),
    "AB2813": (0, None, ["Your first route may be blocked or closed"], ["The first route is always longer", "It is a legal requirement", "To use more fuel"], "A second route helps when roadworks or crashes close the first."),
    "AB2710": (2, None, ["To the mark shown on the battery or in the handbook"], ["To the very top of the case", "Just above empty", "It never needs topping up"], "Follow the maker's level for the battery fluid."),
    "AB2942": (4, None, ["Slow down and keep a greater distance from the vehicle in front"], ["Drive close to the vehicle in front to follow its lights", "Use full beam all the time", "Keep your usual speed"], "In fog you see hazards late, so give yourself more time."),
    "AB2904": (3, None, ["38 metres (125 feet)"], ["14 metres (46 feet)", "24 metres (80 feet)", "55 metres (180 feet)"], "At 50 mph the typical braking distance on a dry road is 38 metres."),
    "AB2740": (1, None, ["Drop back to restore a safe gap"], ["Flash your headlights", "Overtake the driver at once", "Close up to the car ahead"], "Let the gap open up again; do not react in anger."),
    "AB2639": (2, None, ["Test your brakes gently while driving slowly"], ["Drive fast to dry them", "Stop and wait an hour", "Pump the clutch"], "Light braking at low speed dries the brakes."),
    "AB2911": (1, None, ["Increase the gap in front of you"], ["Brake sharply to warn the driver", "Speed up", "Switch on your hazard lights"], "A larger gap in front lets you slow gently, which protects the driver behind."),
    "AB2099": (5, "scene_cyclist_ahead", ["Give the cyclist plenty of room as you pass"], ["Sound your horn as you pass", "Pass as closely as you can", "Follow closely behind"], "Cyclists may wobble or swerve; leave as much room as for a car."),
    "AB2651": (7, None, ["Treat it as an unmarked junction and go on with care"], ["Drive straight through quickly", "Always give way to the left only", "Sound the horn and go"], "When lights fail, nobody has priority."),
    "AB2114": (1, None, ["Stay calm and do not react to the other driver"], ["Flash your headlights and sound the horn", "Follow the driver closely", "Overtake and cut in front"], "Keep calm; reacting angrily only raises the risk."),
    "AB2716": (4, None, ["Wait and see what the driver does before you act"], ["Overtake on the left at once", "Assume the driver will go straight on", "Sound your horn continuously"], "An indicator left on may be a mistake, but do not rely on it."),
    "AB2719": (4, "scene_parked_cars_street", ["Children or pedestrians stepping out between parked cars"], ["Low bridges", "Loose chippings", "Level crossings"], "Parked cars hide people who may step out."),
    "AB2881": (11, None, ["It takes longer to pass, so you need more road"], ["It is always faster than a car", "It is illegal to overtake it", "It has no mirrors"], "Passing a long vehicle needs a long clear stretch of road."),
    "AB2184": (11, None, ["To get the best view of the road ahead"], ["To avoid its exhaust fumes", "To use less fuel", "To stay out of its lights"], "Keeping back widens your view past the vehicle."),
    "AB2568": (11, None, ["Drop back further"], ["Flash your lights", "Overtake both at once", "Sound the horn"], "Make a new safe gap behind the car that moved in."),
    "AB2181": (11, None, ["Stay behind and give it room to turn left"], ["Pass on the left", "Overtake on the right", "Sound your horn"], "A long vehicle may swing out to turn; stay back."),
    "AB2189": (11, None, ["Watch for pedestrians and be ready to give way to the bus as it pulls out"], ["Speed past before it moves", "Sound your horn", "Overtake on the left"], "Give way to buses leaving stops when you safely can."),
    "AB2573": (6, None, ["To build up your speed to match the traffic on the motorway"], ["To stop and look", "To overtake vehicles on the slip road", "To use the hard shoulder"], "The slip road lets you join at a similar speed."),
    "AB2751": (6, None, ["Keep to the left lane unless you are overtaking"], ["Use the right lane for cruising", "Drive on the hard shoulder in traffic", "Reverse if you miss your exit"], "The left lane is the normal lane."),
    "AB2845": (6, None, ["70 mph"], ["50 mph", "60 mph", "80 mph"], "The national limit for cars and motorcycles on motorways is 70 mph."),
    "AB2232": (6, None, ["It connects you to the right operator, who knows where you are"], ["It is free to use a mobile", "Mobiles never work on motorways", "It is quicker to walk home"], "Roadside phones show the operator your exact place."),
    "AB2525": (6, None, ["Follow the arrows on the marker posts"], ["Always walk forwards", "Walk against the traffic", "Cross the carriageway"], "Marker posts point to the nearest phone."),
    "AB2615": (7, None, ["Give way to oncoming traffic"], ["Drive on; you have priority", "Sound your horn", "Flash your headlights"], "When the obstruction is on your side, oncoming traffic goes first."),
    "AB2884": (7, None, ["No signal on approach, then signal left after the exit before yours"], ["Signal right on approach", "Signal left on approach", "No signal at all"], "Signal left as you pass the exit before the one you take."),
    "AB2755": (7, None, ["Wait until the road is clear in both directions"], ["Stop in the central gap", "Go when it is clear from the right only", "Edge out slowly"], "A narrow gap cannot hold your car safely."),
    "AB2269": (7, None, ["Overtaking and turning right"], ["Parking", "Slow vehicles only", "Turning left"], "The right lane is for overtaking and turning right."),
    "AB2272": (7, None, ["Carry on in that lane and find another route"], ["Change lanes at once", "Stop and wait", "Reverse back"], "Going on and taking another route is safer than a late move."),
    "AB2877": (9, None, ["A valid insurance certificate"], ["A service record", "A road atlas", "A parking permit"], "You must be insured to use a vehicle on the road."),
    "AB2682": (9, None, ["Retake your theory and practical tests"], ["Pay a fine only", "Nothing", "Retake the theory test only"], "New drivers lose their licence at six points."),
    "AB2819": (9, None, ["An unlimited fine"], ["A fine of 100 pounds", "A fine of 500 pounds", "No fine, a warning only"], "Driving uninsured is taken very seriously."),
    "AB2878": (9, None, ["A valid MOT certificate if the vehicle needs one"], ["Your birth certificate", "A service record", "Your old tax disc"], "Tax renewal checks for a valid MOT."),
    "AB2436": (9, None, ["One year"], ["Three years", "Six months", "Five years"], "An MOT certificate normally lasts a year."),
    "AB2914": (10, None, ["Call the emergency services"], ["Move the injured at once", "Give them something to drink", "Drive away to get help"], "Make the scene safe, then call for help."),
    "AB2945": (10, None, ["Make sure the area is safe"], ["Remove the helmet", "Give them a drink", "Move them to the verge"], "Check for danger before you help."),
    "AB2879": (10, None, ["Check the airway is clear and they are breathing"], ["Take off the helmet", "Move them onto their back", "Give them water"], "Airway and breathing come first."),
    "AB2855": (10, None, ["Apply firm pressure to the wound", "Raise the arm if it is not broken"], ["Give them a hot drink", "Apply a tourniquet at once"], "Pressure and raising the limb slow the bleeding."),
    "AB2924": (10, None, ["Keep them warm and talk to them to reassure them"], ["Give them a cigarette", "Give them food", "Walk them around"], "Reassure and keep a person in shock warm."),
}

SPEEDS = [20, 30, 40, 50, 60, 70]
THINKING = [6, 9, 12, 15, 18, 21]
BRAKING = [6, 14, 24, 38, 55, 75]

# (vehicle, road, limit)
SPEED_LIMITS = [
    ("a car", "a road in a built-up area with street lights", 30),
    ("a car", "a single carriageway road", 60),
    ("a car", "a dual carriageway", 70),
    ("a car", "a motorway", 70),
    ("a car towing a caravan", "a single carriageway road", 50),
    ("a car towing a caravan", "a dual carriageway", 60),
    ("a car towing a caravan", "a motorway", 60),
    ("a goods vehicle of up to 7.5 tonnes", "a single carriageway road", 50),
    ("a goods vehicle of up to 7.5 tonnes", "a dual carriageway", 60),
    ("a goods vehicle of up to 7.5 tonnes", "a motorway", 70),
    ("a motorcycle", "a motorway", 70),
]

# sign image -> what it tells you; wrong meanings are taken from the others
SIGN_MEANINGS = [
    ("sign_stop", "Stop and give way at the junction"),
    ("sign_warning_triangle", "A warning of a hazard ahead"),
    ("sign_give_way", "Give way to traffic on the major road"),
    ("sign_prohibition_circle", "Something you must not do"),
    ("sign_mandatory_circle", "Something you must do"),
    ("sign_motorway_rectangle", "Directions on a motorway"),
    ("sign_primary_route_rectangle", "Directions on a primary route"),
    ("sign_tourist_rectangle", "Directions to a tourist attraction"),
]

# (topic, question, correct answers, wrong answers, explanation)
FACTS = [
    (0, "What should you do if you feel tired on a long drive?", ["Stop at a safe place and rest"], ["Open a window and drive faster", "Turn the radio up", "Keep going to finish sooner"], "Only rest cures tiredness."),
    (0, "When may you use a hand-held mobile phone in your car?", ["When you are safely parked"], ["When driving slowly", "When stopped at traffic lights", "When on a quiet road"], "Hand-held phones are only for when you are parked."),
    (0, "Which two things help you stay alert on a long journey?", ["Taking regular breaks", "Keeping fresh air in the car"], ["Driving with the heater on high", "Eating a large meal before setting off"], "Breaks and fresh air keep you awake."),
    (0, "Before you turn right, what should you check last?", ["Your right mirror and blind spot"], ["The speedometer", "Your fuel gauge", "The radio"], "A last look catches overtaking traffic."),
    (1, "A driver behind is following too closely. What should you do?", ["Slow down gradually to increase the gap in front"], ["Brake sharply", "Speed up", "Wave them past"], "A bigger gap ahead gives the driver behind more time."),
    (1, "At a zebra crossing, pedestrians are waiting. What should you do?", ["Be ready to slow down and stop"], ["Wave them across", "Sound your horn", "Drive on quickly"], "Pedestrians on the pavement may step out; be ready to stop."),
    (1, "When should you flash your headlights?", ["Only to let other road users know you are there"], ["To greet a friend", "To give way", "To show annoyance"], "Flashing lights has one meaning."),
    (2, "What is the minimum legal tread depth for car tyres?", ["1.6 mm"], ["1 mm", "2.5 mm", "0.8 mm"], "The tread must be at least 1.6 mm across the central three-quarters."),
    (2, "When should you check your tyre pressures?", ["When the tyres are cold"], ["After a long drive", "Only at a service", "When the tyres are hot"], "Warm tyres give a false reading."),
    (2, "Which two faults cause uneven tyre wear?", ["Faulty suspension", "Wheels out of balance"], ["A dirty windscreen", "A weak battery"], "Suspension and balance faults wear tyres unevenly."),
    (2, "What does the catalytic converter in the exhaust do?", ["Reduces harmful exhaust gases"], ["Makes the engine louder", "Improves braking", "Cools the engine"], "It cleans the exhaust gases."),
    (3, "In icy conditions, how much longer can stopping distances be?", ["Up to ten times longer"], ["Twice as long", "The same", "Half as long"], "Ice greatly lengthens stopping distances."),
    (3, "What should you do when driving downhill in snow?", ["Use a low gear and brake gently"], ["Use neutral to coast", "Brake hard often", "Use a high gear"], "A low gear holds the car back."),
    (4, "You see a ball bounce into the road ahead. What should you do?", ["Slow down and be ready to stop for a child"], ["Sound your horn and drive on", "Speed up", "Swerve round it"], "A child may follow the ball."),
    (4, "What should you do when you pass a bus at a stop?", ["Watch for people stepping out from in front of it"], ["Sound your horn", "Speed up", "Flash your lights"], "Passengers may cross in front of the bus."),
    (4, "Why should you slow down near a school at home time?", ["Children may run into the road"], ["The road is narrower", "Buses are not allowed", "There are no speed limits"], "Children are unpredictable."),
    (5, "Which two road users are most at risk at junctions?", ["Cyclists", "Motorcyclists"], ["Lorry drivers", "Bus drivers"], "Small road users are easy to miss at junctions."),
    (5, "A horse rider is ahead on a narrow road. What should you do?", ["Pass slowly and wide"], ["Sound your horn", "Rev your engine", "Pass closely and quickly"], "Horses can be startled by noise and speed."),
    (5, "An older pedestrian is crossing slowly. What should you do?", ["Wait patiently"], ["Sound your horn", "Edge forward", "Rev your engine"], "Give them the time they need."),
    (6, "What colour are the reflective studs between the hard shoulder and the carriageway?", ["Red"], ["Green", "White", "Amber"], "Red studs mark the left edge of the carriageway."),
    (6, "What colour are the reflective studs at the central reservation?", ["Amber"], ["Red", "Green", "White"], "Amber studs mark the right edge."),
    (6, "Which two vehicles must not use motorways?", ["Learner car drivers without an instructor", "Pedal cycles"], ["Coaches", "Cars towing caravans"], "Some road users are not allowed on motorways."),
    (7, "Where should you not park?", ["Within 10 metres of a junction"], ["In a marked bay", "In a car park", "On a driveway you own"], "Parking near a junction blocks the view."),
    (7, "What does a yellow box junction mean?", ["Do not enter unless your exit is clear"], ["You may stop in the box", "Only buses may use it", "Parking is allowed"], "Keep the box clear."),
    (7, "Which two of these are not allowed in a bus lane during its hours?", ["Cars", "Vans"], ["Buses", "Emergency vehicles on a call"], "Bus lanes are for the vehicles the signs allow."),
    (8, "What shape are signs that give orders?", ["Circular"], ["Triangular", "Rectangular", "Square"], "Circles give orders."),
    (8, "What do most triangular signs do?", ["Warn of a hazard"], ["Give orders", "Give directions", "Show parking places"], "Triangles warn."),
    (9, "How old must most cars be before they need an MOT?", ["Three years"], ["One year", "Five years", "Ten years"], "A car needs its first MOT at three years."),
    (9, "What should you do when you change your address?", ["Tell the licensing authority"], ["Nothing", "Tell the police", "Buy a new car"], "Your licence must show your current address."),
    (10, "At an incident, what should you do first?", ["Warn other traffic"], ["Move the injured", "Give them a drink", "Leave at once"], "Make the scene safe first."),
    (10, "When may you use hazard warning lights while driving?", ["On a motorway to warn of a hazard ahead"], ["When parking on double lines", "When towing", "In the rain"], "Briefly warn drivers behind of a hazard ahead."),
    (11, "Why should you keep back from a lorry at a roundabout?", ["It may need more room to turn"], ["It always turns left", "It cannot stop", "It has no indicators"], "Long vehicles swing wide."),
    (11, "You are following a tram. What should you do?", ["Keep a safe distance and watch for it stopping"], ["Drive on the rails", "Overtake on the right at once", "Sound your horn"], "Trams stop often and cannot steer."),
    (12, "What can overloading your vehicle affect?", ["The handling and the braking"], ["The radio", "The headlights only", "Nothing"], "Extra weight changes how the vehicle behaves."),
    (12, "Who is responsible for making sure a load is secure?", ["The driver"], ["The passenger", "The owner of the load only", "The police"], "The driver must make sure the load is safe."),
    (12, "Which two things should you check before towing a trailer?", ["That the lights work", "That the coupling is secure"], ["The radio station", "The fuel price"], "Check the lights and the hitch."),
]


def add_question(cur, code, topic, image, text, correct, wrong, explanation, rng, picture=False):
    cur.execute("INSERT INTO questions(accepted_id, image_name, question, explanation, primary_topic_index) "
                "VALUES (?,?,?,?,?)", (code, image, text, explanation, topic))
    answers = [(a, 1) for a in correct] + [(a, 0) for a in wrong]
    rng.shuffle(answers)
    for answer, is_correct in answers:
        if picture:
            cur.execute("INSERT INTO answers(accepted_id, answer, image_name, is_correct) VALUES (?,?,?,?)",
                        (code, "", answer, is_correct))
        else:
            cur.execute("INSERT INTO answers(accepted_id, answer, image_name, is_correct) VALUES (?,?,?,?)",
                        (code, answer, None, is_correct))


def pick_wrong(rng, values, right, n=3):
    return rng.sample([v for v in values if v != right], n)


def build():
    rng = random.Random(2024)
    os.makedirs(os.path.dirname(DB_PATH), exist_ok=True)
    if os.path.exists(DB_PATH):
        os.remove(DB_PATH)
    con = sqlite3.connect(DB_PATH)
    cur = con.cursor()
    cur.executescript(SCHEMA)
    cur.execute("INSERT INTO android_metadata VALUES ('en_US')")
    for i, (topic, name, image, locked) in enumerate(CATEGORIES, start=1):
        cur.execute("INSERT INTO primary_categories VALUES (?,?,?,?,?)", (i, topic, name, image, locked))

    with open(CASE_STUDY_SOURCE) as f:
        wording = dict(re.findall(r'new Question\(preferences, "(\w+)", "((?:[^"\\]|\\.)*)"\)', f.read()))
    assert sorted(wording) == sorted(CASE_STUDY_QUESTIONS), "case-study codes differ from CaseStudyRepository"
    for code, (topic, image, correct, wrong, explanation) in CASE_STUDY_QUESTIONS.items():
        text = re.sub(r"\s+", " ", wording[code].replace('\\"', '"'))
        add_question(cur, code, topic, image, text, correct, wrong, explanation, rng)

    codes = ("AB%d" % n for n in range(3001, 4000))
    for speed, thinking, braking in zip(SPEEDS, THINKING, BRAKING):
        overall = thinking + braking
        all_overall = [t + b for t, b in zip(THINKING, BRAKING)]
        add_question(cur, next(codes), 3, None,
                     "In good, dry conditions, what is the typical overall stopping distance at %d mph?" % speed,
                     ["%d metres" % overall], ["%d metres" % v for v in pick_wrong(rng, all_overall, overall)],
                     "At %d mph: %d metres thinking plus %d metres braking." % (speed, thinking, braking), rng)
        add_question(cur, next(codes), 0, None,
                     "What is the typical thinking distance at %d mph?" % speed,
                     ["%d metres" % thinking], ["%d metres" % v for v in pick_wrong(rng, THINKING, thinking)],
                     "Thinking distance grows with speed: %d metres at %d mph." % (thinking, speed), rng)
        add_question(cur, next(codes), 3, None,
                     "On a dry road, what is the typical braking distance at %d mph?" % speed,
                     ["%d metres" % braking], ["%d metres" % v for v in pick_wrong(rng, BRAKING, braking)],
                     "Braking distance at %d mph is about %d metres on a dry road." % (speed, braking), rng)

    for vehicle, road, limit in SPEED_LIMITS:
        add_question(cur, next(codes), 7, None,
                     "What is the speed limit for %s on %s, unless signs show otherwise?" % (vehicle, road),
                     ["%d mph" % limit], ["%d mph" % v for v in pick_wrong(rng, [30, 40, 50, 60, 70], limit)],
                     "The limit for %s on %s is %d mph." % (vehicle, road, limit), rng)

    for condition, gap, others in [("dry", "Two seconds", ["One second", "Half a second", "Ten seconds"]),
                                   ("wet", "Four seconds", ["Two seconds", "One second", "Three seconds"]),
                                   ("icy", "Up to twenty seconds", ["Two seconds", "Four seconds", "One second"])]:
        add_question(cur, next(codes), 3, None,
                     "What time gap should you leave behind the vehicle in front on a %s road?" % condition,
                     [gap], others, "On a %s road leave at least: %s." % (condition, gap.lower()), rng)

    meanings = [m for _, m in SIGN_MEANINGS]
    for image, meaning in SIGN_MEANINGS:
        add_question(cur, next(codes), 8, image, "What does this sign tell you?",
                     [meaning], pick_wrong(rng, meanings, meaning), "This sign means: " + meaning.lower() + ".", rng)
    sign_images = [i for i, _ in SIGN_MEANINGS]
    for image, meaning in SIGN_MEANINGS[:5]:
        add_question(cur, next(codes), 8, None, "Which sign means: " + meaning.lower() + "?",
                     [image], pick_wrong(rng, sign_images, image), "Sign shape and colour tell you its kind.", rng,
                     picture=True)

    for topic, text, correct, wrong, explanation in FACTS:
        add_question(cur, next(codes), topic, None, text, correct, wrong, explanation, rng)

    con.commit()
    count = cur.execute("SELECT Count(*) FROM questions JOIN primary_categories "
                        "ON questions.primary_topic_index=primary_categories.topic_index "
                        "WHERE is_locked=0").fetchone()[0]
    total = cur.execute("SELECT Count(*) FROM questions").fetchone()[0]
    con.execute("VACUUM")
    con.close()
    print("questions: %d (%d in unlocked categories)" % (total, count))


def shape_xml(shape, colour):
    if shape in ("triangle", "triangle_down", "octagon"):
        path = {"triangle": "M48,8 L90,88 L6,88 Z",
                "triangle_down": "M6,8 L90,8 L48,88 Z",
                "octagon": "M30,4 L66,4 L92,30 L92,66 L66,92 L30,92 L4,66 L4,30 Z"}[shape]
        return ('<?xml version="1.0" encoding="utf-8"?>\n'
                '<vector xmlns:android="http://schemas.android.com/apk/res/android"\n'
                '    android:width="96dp" android:height="96dp"\n'
                '    android:viewportWidth="96" android:viewportHeight="96">\n'
                '    <path android:fillColor="%s" android:pathData="%s"/>\n'
                '</vector>\n' % (colour, path))
    return ('<?xml version="1.0" encoding="utf-8"?>\n'
            '<shape xmlns:android="http://schemas.android.com/apk/res/android" android:shape="%s">\n'
            '    <solid android:color="%s"/>\n'
            '    <size android:width="96dp" android:height="96dp"/>\n'
            '</shape>\n' % (shape, colour))


def write_drawables():
    drawables = dict(SIGNS)
    drawables.update(SCENES)
    for (_, _, image, _), colour in zip(CATEGORIES, CATEGORY_COLOURS):
        drawables[image] = ("oval", colour)
    os.makedirs(DRAWABLE_DIR, exist_ok=True)
    for name, (shape, colour) in sorted(drawables.items()):
        path = os.path.join(DRAWABLE_DIR, name + ".xml")
        if not os.path.exists(path):
            with open(path, "w") as f:
                f.write(shape_xml(shape, colour))


if __name__ == "__main__":
    build()
    write_drawables()
