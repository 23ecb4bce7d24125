/*
 * Splits a string at commas, returning the text before each comma one call at a time; text after
 * the last comma is never returned.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class CommaTokenizer {
   private int pos;
   private int nextComma;
   private String source;

   public CommaTokenizer(String str) {
      this.source = str;
      this.pos = 0;
      this.nextComma = this.source.indexOf(",", this.pos);
   }

   public final String next() {
      // Empty pieces count: for "a,,b" next returns "a", then "", then throws
      // NoSuchElementException.
      boolean hasNext = this.nextComma != -1 && this.pos <= this.nextComma;

      if(hasNext) {
         String token = this.source.substring(this.pos, this.nextComma);
         this.pos = this.nextComma + 1;
         this.nextComma = this.source.indexOf(",", this.pos);
         return token;
      } else {
         throw new NoSuchElementException();
      }
   }
}
