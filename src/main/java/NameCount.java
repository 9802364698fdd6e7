/**
 * Pairs a name with an integer count in two public mutable fields.
 */
public class NameCount
{
   public String name;
   public int count;
  
   NameCount( String name, int count )
   {
      this.name = name;
      this.count = count;
   }
}
