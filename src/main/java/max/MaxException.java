/*
 * Exception that carries a separate log message, plus a shared static flag that
 * MaxProxyBody.updateBody toggles.
 */
package max;

public class MaxException extends Exception
{
         /**
          * Holds the display message under the one-argument constructor and stays null under the
          * no-argument one.
          */
         private String logMsg;
         public static boolean flag=false;
         public MaxException() {
               super();
         }

         public MaxException( String msg ) {
               super( msg );
               logMsg=msg;
         }

         public MaxException(String msg,String logMessage ) {
               super( msg );
               logMsg=logMessage;
         }

         public String getLogMessage( ) {
               return logMsg;
         }
   }
//Exception 정의
