package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StringUtils;

import java.util.List;

/**
 * Some script access to build information and other stuff.
 *
 * <p>
 * Use one command-line argument:
 * </p>
 *
 * <ul>
 *  <li>-b generate the build number.</li>
 *  <li>-v generate the version.</li>
 *  <li>-d generate the product name, version and build.</li>
 *  <li>-w generate a four-part version: version.minor.build.0.</li>
 * </ul>
 */
public class BuildInfo
{

  private static void printUsage()
  {
    System.err.println("java com.pelnovia.apps.md.controller.BuildInfo [-b|-v|-d|-h|-w|argstoecho]*");
  }

  /**
   * Arguments are handled in order and their results are joined with spaces. Output goes to stdout
   * with no trailing newline, and unrecognised arguments are echoed as they are.
   */
  public static void main(String[] args)
  {
    Main m = new Main();
    StringBuilder sb = new StringBuilder();
    for(String arg : args) {
      if(sb.length() > 0) {
        sb.append(' ');
      }
      if(arg.equals("-b")) {
        sb.append(m.getBuild());
      } else if(arg.equals("-v")) {
        sb.append(m.getVersion());
      } else if(arg.equals("-d")) {
        sb.append(m.getAppSource().getAppName()).append(' ').append(m.getVersion());
        sb.append(" (").append(m.getBuild()).append(')');
      } else if(arg.equals("-w")) {
        // a four-part version: at least two version slots, then the build, then a trailing 0
        String numVersion = m.getVersion();
        List<String> nums = StringUtils.splitIntoList(numVersion, '.');
        int numNums = 0;
        for(String num : nums) {
          // Only parts that are integers after stripping are kept. For example, version 2022.6
          // with build 4097 gives 2022.6.4097.0, and a one-part 2022 gives 2022.0.4097.0.
          num = StringUtils.stripNonNumbers(num, '0');
          if(StringUtils.isInteger(num)) {
            if(numNums > 0) {
              sb.append('.');
            }
            numNums++;
            sb.append(num);
          }
        }
        while(numNums < 2) {
          sb.append('.').append('0');
          numNums++;
        }
        sb.append('.').append(m.getBuild()).append(".0");
      } else if(arg.equals("-h")) {
        printUsage();
        // Exits with status 1, and nothing built so far is printed.
        System.exit(1);
      } else {
        sb.append(arg);
      }
    }
    System.out.print(sb.toString());
  }

}
