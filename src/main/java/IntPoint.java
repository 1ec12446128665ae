/**
 * Holds a mutable pair of int coordinates that compares by value: two points are equal when both
 * fields match, and the hash is their XOR, so (1,2) and (2,1) both hash to 3.
 */
public final class IntPoint {
   public int xCoord;
   public int yCoord;

   public final boolean equals(Object other) {
      if (other instanceof IntPoint) {
         IntPoint point;
         if ((point = (IntPoint)other).xCoord == this.xCoord && point.yCoord == this.yCoord) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final int hashCode() {
      return this.xCoord ^ this.yCoord;
   }
}
