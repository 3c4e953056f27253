package flipboard.model;

/** Three tiles in one row. */
public class TripleBrick extends Brick {
    public Brick secondColumn;
    public Brick thirdColumn;
}
