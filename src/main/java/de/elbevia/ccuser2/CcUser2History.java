package de.elbevia.ccuser2;

//*****************************************************************************************************************************
/**
 * This interface provides basic version information in java defined format which can directly be used while startup
 * output.
 */
//*****************************************************************************************************************************
public interface CcUser2History {

    /**
     * Interface fields are implicitly public static final compile-time constants. Classes that
     * read them inline the values, so those classes need recompiling after a change here.
     */
    int MAJOR_VERSION                     = 1;
    int MINOR_VERSION                     = 0;
    String VERSION_DATE                   = "xxxx.xx.xx";


    boolean ISBETA                        = true;

}
