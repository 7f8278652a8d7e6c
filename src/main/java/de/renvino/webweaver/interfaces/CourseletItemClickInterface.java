package de.renvino.webweaver.interfaces;

/**
 * Click on a courselet row of a list, by position.
 */
public interface CourseletItemClickInterface {

    void onItemClick(int position);
}
