package unnamed;

/**
 * Texts of the input fields: the characters that each phone key (0 to 9, then '#') types in each
 * input mode, the names of the modes (the '*' key steps through them), and the program's title.
 * Modes 0 and 1 are Cyrillic, 2 and 3 Latin, 4 digits.
 */
final class LabelTable {
    static final String appTitle = "Карты";

    static final String[] modeLabels = {"абв", "АБВ", "abc", "ABC", "123"};

    /**
     * Indexed [mode][key], where key 10 is '#'. In the text modes each key's last character is its
     * own digit, and key 0 starts with a space.
     */
    static final String[][] keyChars = {
        {" 0", ".,?!-:;'\"()@/1", "абвг2", "деёжз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9", "+*#=%&_"},
        {" 0", ".,?!-:;'\"()@/1", "АБВГ2", "ДЕЁЖЗ3", "ИЙКЛ4", "МНОП5", "РСТУ6", "ФХЦЧ7", "ШЩЪЫ8", "ЬЭЮЯ9", "+*#=%&_"},
        {" 0", ".,?!-:;'\"()@/1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "+*#=%&_"},
        {" 0", ".,?!-:;'\"()@/1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "+*#=%&_"},
        {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "+*#"}
    };
}
