public final class Record {
    int left, top, right, bottom;
    String title, label;
}
