/**
 * Plain mutable holder for four integer scores and two text labels, with no behavior.
 */
public final class Record {
    int totalPoints, eventPoints, eventScore, bestDistanceCm;
    String resultLabel, playerName;
}
