// Stand-in for cn.iwgang:countdownview's DynamicConfig: which units the countdown shows and their suffixes.
package cn.iwgang.countdownview;

/**
 * Only unit visibility and suffixes are kept; the library's builder also takes text sizes, colours
 * and backgrounds.
 */
public class DynamicConfig {

    boolean showDay, showMillisecond;
    boolean showHour = true, showMinute = true, showSecond = true;
    String suffixDay = ":", suffixHour = ":", suffixMinute = ":";

    public static class Builder {
        private final DynamicConfig mConfig = new DynamicConfig();

        public Builder setShowDay(boolean show) {
            mConfig.showDay = show;
            return this;
        }

        public Builder setShowHour(boolean show) {
            mConfig.showHour = show;
            return this;
        }

        public Builder setShowMinute(boolean show) {
            mConfig.showMinute = show;
            return this;
        }

        public Builder setShowSecond(boolean show) {
            mConfig.showSecond = show;
            return this;
        }

        public Builder setShowMillisecond(boolean show) {
            mConfig.showMillisecond = show;
            return this;
        }

        public Builder setSuffixDay(String suffix) {
            mConfig.suffixDay = suffix;
            return this;
        }

        public Builder setSuffixHour(String suffix) {
            mConfig.suffixHour = suffix;
            return this;
        }

        public Builder setSuffixMinute(String suffix) {
            mConfig.suffixMinute = suffix;
            return this;
        }

        public DynamicConfig build() {
            return mConfig;
        }
    }
}
