package nobug.montraitementmedical;

import java.io.Serializable;

/**
 * Owner of the saved days. Serialized with them, so its fields affect stored data.
 */
public class User implements Serializable {
    static final long serialVersionUID = 10;
    private String name;
    private int id;

    public User(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
