package flipboard.model;

/** Two tiles in one row. */
public class DualBrick extends Brick {
    public Brick childBrick;
}
