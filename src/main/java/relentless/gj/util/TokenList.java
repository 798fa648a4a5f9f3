package relentless.gj.util;

/**
   A token list.

   An abstraction to produce a token list for a given string.
*/
public interface TokenList {

    /**
       Get length of token list.
    */
    public int length();


    /**
       Retrieve a token.
    */
    public Object getToken (int n);


    /**
       Get model object.

       Note that we want backlinks to our models possible.
    */
    public Object getModel ();

}
