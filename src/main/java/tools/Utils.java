package tools;

public class Utils
{
    /**
     * Matches exact equality only; on a miss it retries with coord+0.25.
     */
    protected static int findFor( double [] coordArray, double coord )
    {
        for ( int i=0; i< coordArray.length; i++ )
        {
            if ( coordArray[i] == coord )
                return i;
        }
        return findFor( coordArray, coord+0.25 );
    }
}
