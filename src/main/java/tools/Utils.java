package tools;

import java.util.stream.DoubleStream;

public class Utils
{
    /**
     * Matches a value at or less than 0.25 above coord; on a miss it retries with coord+0.25, and
     * returns -1 once coord lies above every value.
     */
    protected static int findFor( double [] coordArray, double coord )
    {
        for ( int i=0; i< coordArray.length; i++ )
        {
            if ( coordArray[i] >= coord && coordArray[i] < coord+0.25 )
                return i;
        }
        if ( DoubleStream.of( coordArray ).noneMatch( x -> x >= coord ) )
            return -1;
        return findFor( coordArray, coord+0.25 );
    }
}
