/*
 * Ten category labels; StickerPGAdapter tags its six tab models with ONE through SIX.
 */
package av.codeyadbegir.tajestan.stickers;

public enum StickerCategoriesType {
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    SIX,
    SEVEN,
    EIGHT,
    NINE,
    TEN
}
