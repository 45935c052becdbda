package unnamed;

public class RawPassage {

}
