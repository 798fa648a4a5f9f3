package relentless.gj.util;

/**
   Product version control.
*/
public interface Version {

    /**
     * This is a compile-time constant, so classes using it copy the value when compiled.
     */
    public static final String VERID = "0.17a";

}
