package ch.abacus.java;

public class MathUtil
{
   /**
    * This method tries to prevent errors when parsing very small values with {@link Double#parseDouble(String)}.
    *
    * @param str must not be null
    * @return the parsed {@code double}
    * @throws NumberFormatException if the string does not contain a parsable {@code double}.
    */
   public static double parseDouble(String str) throws NumberFormatException
   {
      // Only the text after the first 'e' or 'E' is read as the exponent; the mantissa is ignored,
      // so "1000e-301" is rejected even though its value is 1e-298.
      int pos = str.toLowerCase().indexOf('e');
      if (pos != -1)
      {
         int i = StringUtil.parseInt(str.substring(pos + 1), -1000);
         // Exponents below -300 throw even where Double.parseDouble could return a value, such as
         // 1e-301.
         if (i < -300) throw new NumberFormatException("value too small");
      }
      return Double.parseDouble(str);
   }


   /**
    * This method tries to prevent errors when parsing very small values with {@link Float#parseFloat(String)}.
    *
    * @param str must not be null
    * @return the parsed {@code float}
    * @throws NumberFormatException if the string does not contain a parsable {@code float}.
    */
   public static float parseFloat(String str) throws NumberFormatException
   {
      int pos = str.toLowerCase().indexOf('e');
      if (pos != -1)
      {
         // Uses the same -300 limit as the double version, so an exponent like -50 passes and
         // Float.parseFloat then gives 0.0.
         int i = StringUtil.parseInt(str.substring(pos + 1), -1000);
         if (i < -300) throw new NumberFormatException("value too small");
      }
      return Float.parseFloat(str);
   }


   /**
    * Position of point within begin..end as a fraction, e.g. (10, 20, 15) gives 0.5. When begin
    * equals end the float division gives NaN or Infinity rather than throwing.
    */
   public static float ratioFloat(int begin, int end, int point)
   {
      int high = end - begin;
      point -= begin;
      return (float)point / high;
   }


   public static double rationDouble(int begin, int end, int point)
   {
      int high = end - begin;
      point -= begin;
      return (double)point / high;
   }


   /**
    * Inverse of ratioFloat: (10, 20, 0.5f) gives 15.
    */
   public static float expandRatioFloat(float begin, float end, float ratio)
   {
      return (end - begin) * ratio + begin;
   }


   public static double expandRationDouble(double begin, double end, double ratio)
   {
      return (end - begin) * ratio + begin;
   }
}
