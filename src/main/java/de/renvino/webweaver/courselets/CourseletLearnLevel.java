package de.renvino.webweaver.courselets;

/**
 * A learn level ("lernstufe") of the course structure. The title is a translation key.
 */
public class CourseletLearnLevel {

    private String title;
    private String ident;
    private String image;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
