package app.resources;

/**
 * Resource identifiers.
 */
public final class DrawableIds {
  /**
   * Every field here is a static final int with a constant initializer. Java copies such values
   * into each class that reads them at compile time, so a changed value only reaches callers once
   * they are recompiled. The constants are also legal as switch case labels.
   */
  public static final int drawableUpperA = 2130903510;
  public static final int drawableUpperA0 = 2130903581;
  public static final int drawableUpperA1 = 2130903664;
  public static final int drawableUpperB = 2130903511;
  public static final int drawableUpperB0 = 2130903582;
  public static final int drawableUpperB1 = 2130903665;
  public static final int drawableUpperC = 2130903512;
  public static final int drawableUpperC0 = 2130903583;
  public static final int drawableUpperC1 = 2130903670;
  public static final int drawableUpperD = 2130903517;
  public static final int drawableUpperD0 = 2130903584;
  public static final int drawableUpperD1 = 2130903672;
  public static final int drawableUpperE = 2130903518;
  public static final int drawableUpperE0 = 2130903585;
  public static final int drawableUpperE1 = 2130903676;
  public static final int drawableUpperF = 2130903519;
  public static final int drawableUpperF0 = 2130903587;
  public static final int drawableUpperF1 = 2130903684;
  public static final int drawableUpperG = 2130903520;
  public static final int drawableUpperG0 = 2130903588;
  public static final int drawableUpperG1 = 2130903685;
  public static final int drawableUpperH = 2130903521;
  public static final int drawableUpperH0 = 2130903589;
  public static final int drawableUpperH1 = 2130903686;
  public static final int drawableUpperI = 2130903522;
  public static final int drawableUpperI0 = 2130903590;
  public static final int drawableUpperI1 = 2130903691;
  public static final int drawableUpperJ = 2130903523;
  public static final int drawableUpperJ0 = 2130903595;
  public static final int drawableUpperJ1 = 2130903692;
  public static final int drawableUpperK = 2130903524;
  public static final int drawableUpperK0 = 2130903596;
  public static final int drawableUpperK1 = 2130903693;
  public static final int drawableUpperL = 2130903527;
  public static final int drawableUpperL0 = 2130903599;
  public static final int drawableUpperL1 = 2130903695;
  public static final int drawableUpperM = 2130903530;
  public static final int drawableUpperM0 = 2130903600;
  public static final int drawableUpperM1 = 2130903696;
  public static final int drawableUpperN = 2130903531;
  public static final int drawableUpperN0 = 2130903602;
  public static final int drawableUpperN1 = 2130903697;
  public static final int drawableUpperO = 2130903532;
  public static final int drawableUpperO0 = 2130903604;
  public static final int drawableUpperO1 = 2130903699;
  public static final int drawableUpperP = 2130903534;
  public static final int drawableUpperP0 = 2130903605;
  public static final int drawableUpperP1 = 2130903700;
  public static final int drawableUpperQ = 2130903535;
  public static final int drawableUpperQ0 = 2130903607;
  public static final int drawableUpperQ1 = 2130903703;
  /**
   * From R onward the upper-case letters have no 1 variant, so code that builds names or ids per
   * letter must not expect one for R through Z.
   */
  public static final int drawableUpperR = 2130903538;
  public static final int drawableUpperR0 = 2130903608;
  public static final int drawableUpperS = 2130903539;
  public static final int drawableUpperS0 = 2130903609;
  public static final int drawableUpperT = 2130903540;
  public static final int drawableUpperT0 = 2130903610;
  public static final int drawableUpperU = 2130903541;
  public static final int drawableUpperU0 = 2130903611;
  public static final int drawableUpperV = 2130903542;
  public static final int drawableUpperV0 = 2130903612;
  public static final int drawableUpperW = 2130903544;
  public static final int drawableUpperW0 = 2130903613;
  public static final int drawableUpperX = 2130903546;
  public static final int drawableUpperX0 = 2130903614;
  public static final int drawableUpperY = 2130903547;
  public static final int drawableUpperY0 = 2130903615;
  public static final int drawableUpperZ = 2130903549;
  public static final int drawableUpperZ0 = 2130903616;
  /**
   * Within each name group the values rise from A to Z but leave gaps, so a letter's id cannot be
   * computed by adding an offset to the A entry. For example, drawableUpperB minus drawableUpperA
   * is 1, while drawableUpperD minus drawableUpperC is 5.
   */
  public static final int drawableLowerA = 2130903193;
  public static final int drawableLowerA0 = 2130903550;
  public static final int drawableLowerA1 = 2130903617;
  public static final int drawableLowerB = 2130903443;
  public static final int drawableLowerB0 = 2130903551;
  public static final int drawableLowerB1 = 2130903618;
  public static final int drawableLowerC = 2130903444;
  public static final int drawableLowerC0 = 2130903552;
  public static final int drawableLowerC1 = 2130903619;
  public static final int drawableLowerD = 2130903455;
  public static final int drawableLowerD0 = 2130903553;
  public static final int drawableLowerD1 = 2130903620;
  public static final int drawableLowerE = 2130903456;
  public static final int drawableLowerE0 = 2130903554;
  public static final int drawableLowerE1 = 2130903622;
  public static final int drawableLowerF = 2130903458;
  public static final int drawableLowerF0 = 2130903555;
  public static final int drawableLowerF1 = 2130903623;
  public static final int drawableLowerG = 2130903459;
  public static final int drawableLowerG0 = 2130903556;
  public static final int drawableLowerG1 = 2130903624;
  public static final int drawableLowerH = 2130903462;
  public static final int drawableLowerH0 = 2130903557;
  public static final int drawableLowerH1 = 2130903625;
  public static final int drawableLowerI = 2130903467;
  public static final int drawableLowerI0 = 2130903558;
  public static final int drawableLowerI1 = 2130903627;
  public static final int drawableLowerJ = 2130903469;
  public static final int drawableLowerJ0 = 2130903559;
  public static final int drawableLowerJ1 = 2130903629;
  public static final int drawableLowerK = 2130903470;
  public static final int drawableLowerK0 = 2130903560;
  public static final int drawableLowerK1 = 2130903630;
  public static final int drawableLowerL = 2130903471;
  public static final int drawableLowerL0 = 2130903561;
  public static final int drawableLowerL1 = 2130903632;
  public static final int drawableLowerM = 2130903472;
  public static final int drawableLowerM0 = 2130903562;
  public static final int drawableLowerM1 = 2130903634;
  public static final int drawableLowerN = 2130903473;
  public static final int drawableLowerN0 = 2130903563;
  public static final int drawableLowerN1 = 2130903636;
  public static final int drawableLowerO = 2130903474;
  public static final int drawableLowerO0 = 2130903564;
  public static final int drawableLowerO1 = 2130903643;
  public static final int drawableLowerP = 2130903475;
  public static final int drawableLowerP0 = 2130903565;
  public static final int drawableLowerP1 = 2130903644;
  public static final int drawableLowerQ = 2130903476;
  public static final int drawableLowerQ0 = 2130903566;
  public static final int drawableLowerQ1 = 2130903647;
  public static final int drawableLowerR = 2130903477;
  public static final int drawableLowerR0 = 2130903567;
  public static final int drawableLowerR1 = 2130903648;
  public static final int drawableLowerS = 2130903478;
  public static final int drawableLowerS0 = 2130903570;
  public static final int drawableLowerS1 = 2130903652;
  public static final int drawableLowerT = 2130903479;
  public static final int drawableLowerT0 = 2130903571;
  public static final int drawableLowerT1 = 2130903654;
  public static final int drawableLowerU = 2130903480;
  public static final int drawableLowerU0 = 2130903572;
  public static final int drawableLowerU1 = 2130903656;
  public static final int drawableLowerV = 2130903488;
  public static final int drawableLowerV0 = 2130903575;
  public static final int drawableLowerV1 = 2130903658;
  public static final int drawableLowerW = 2130903489;
  public static final int drawableLowerW0 = 2130903576;
  public static final int drawableLowerW1 = 2130903659;
  public static final int drawableLowerX = 2130903499;
  public static final int drawableLowerX0 = 2130903578;
  public static final int drawableLowerX1 = 2130903660;
  public static final int drawableLowerY = 2130903503;
  public static final int drawableLowerY0 = 2130903579;
  public static final int drawableLowerY1 = 2130903661;
  public static final int drawableLowerZ = 2130903509;
  public static final int drawableLowerZ0 = 2130903580;
  public static final int drawableLowerZ1 = 2130903663;
  public static final int chatButtonBackground = R.attr.chatButtonBackground;
  public static final int chatButtonIconTint = R.attr.chatButtonIconTint;
  public static final int listItemBackground = R.attr.listItemBackground;
}
