/**
 * A mutable pair of integer x and y coordinates, both starting at zero.
 */
final class Point
{
    int xCoord, yCoord;

    Point()
    {
        xCoord = 0;
        yCoord = 0;
    }
}
