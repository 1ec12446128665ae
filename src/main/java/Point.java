/**
 * Mutable pair of integer coordinates, starting at 0,0.
 */
final class Point
{
    int x, y;

    Point()
    {
        x = 0;
        y = 0;
    }
}
